/*
 * Method-call node holding a target expression together with start and length operand expressions.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface SubstringMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();

  CommonExpression getStart();

  CommonExpression getLength();
}
