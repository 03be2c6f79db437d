/*
 * Concat call node whose two operands are exposed as left and right.
 */
package com.calvelio.osa.odata.commons.core.expression;

/**
 * Concat Method Call Expression
 */
public interface ConcatMethodCallExpression extends MethodCallExpression {

  CommonExpression getLHS();

  CommonExpression getRHS();

}
