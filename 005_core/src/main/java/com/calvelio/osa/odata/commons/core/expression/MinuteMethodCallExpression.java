/*
 * Method-call expression node that carries exactly one operand, exposed as its target.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface MinuteMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();

}
