/*
 * Method-call expression node exposing one target operand and nothing else.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface RoundMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();
}
