/*
 * Expression node that wraps a single inner expression and exposes it through one getter.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface ParenExpression extends CommonExpression {

  CommonExpression getExpression();
}
