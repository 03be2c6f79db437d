/*
 * Method-call expression node that exposes two operand expressions, a target and a value.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface IndexOfMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();

  CommonExpression getValue();
}
