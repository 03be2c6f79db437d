/*
 * Method-call expression node carrying one operand, exposed as its target expression.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface TotalOffsetMinutesMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();

}
