/*
 * Method-call expression node whose single operand is read through getTarget.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface ToLowerMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();
}
