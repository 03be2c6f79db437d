/*
 * Method-call expression node with one target operand and no further arguments.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface ToUpperMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();
}
