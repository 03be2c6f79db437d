/*
 * Boolean expression node wrapping a single inner expression, shaped like the negate node.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface NotExpression extends BoolCommonExpression {

  CommonExpression getExpression();
}
