/*
 * Method-call expression node that exposes one target operand and nothing else.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface YearMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();
}
