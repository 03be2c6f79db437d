/*
 * Method-call expression node with one target operand and no other arguments.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface MonthMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();
}
