/*
 * Method-call expression node whose single operand is read through its target accessor.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface LengthMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();
}
