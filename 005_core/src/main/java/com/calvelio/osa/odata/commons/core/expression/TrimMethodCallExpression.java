/*
 * Method-call expression node with exactly one operand, its target expression.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface TrimMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();
}
