/*
 * Method-call expression node that exposes a single target operand.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface TimeMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();

}
