/*
 * Method-call node holding three operand expressions: a target, a part to find and a replacement.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface ReplaceMethodCallExpression extends MethodCallExpression {

  CommonExpression getTarget();

  CommonExpression getFind();

  CommonExpression getReplace();
}
