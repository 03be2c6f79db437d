/*
 * Boolean expression node that wraps exactly one inner expression and exposes it unchanged.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface NegateExpression extends BoolCommonExpression {

  CommonExpression getExpression();
}
