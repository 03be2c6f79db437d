/*
 * Method-call node that takes no operands and declares no accessors of its own.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface NowMethodCallExpression extends MethodCallExpression {
}
