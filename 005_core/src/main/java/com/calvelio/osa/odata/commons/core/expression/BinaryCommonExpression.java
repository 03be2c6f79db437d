package com.calvelio.osa.odata.commons.core.expression;

/**
 * This composite of CommonExpression is required
 * for all the binary use cases (i.e if any leaf
 * has only two operands such as GE, GT, Projection
 * or parameter.)
 *
 */
public interface BinaryCommonExpression extends CommonExpression {

  /**
   * Operand order matters for non-commutative operators such as subtraction and division.
   */
  CommonExpression getLHS();

  CommonExpression getRHS();

}
