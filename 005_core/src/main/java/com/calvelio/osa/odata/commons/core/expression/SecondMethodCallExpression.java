/*
 * Method-call expression node whose only operand is its target expression.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface SecondMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();
}
