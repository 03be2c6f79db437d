/*
 * Method-call expression node that wraps a single target operand expression.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface TotalSecondsMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();

}
