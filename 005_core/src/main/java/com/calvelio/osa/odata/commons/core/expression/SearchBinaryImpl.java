/*
 * Immutable search node that joins two search subexpressions with one operator, all fixed at
 * construction and returned unchanged by the getters.
 */
package com.calvelio.osa.odata.commons.core.expression;

public class SearchBinaryImpl extends SearchExpressionImpl implements SearchBinary {

  private final SearchOperator operator;
  private final SearchExpression left;
  private final SearchExpression right;

  /**
   * Arguments arrive in infix order, left operand then operator then right operand, which differs
   * from the field order.
   */
  public  SearchBinaryImpl(final SearchExpression left, final SearchOperator operator, final SearchExpression right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  @Override
  public SearchOperator getOperator() {
    return operator;
  }

  @Override
  public SearchExpression getLeftOperand() {
    return left;
  }

  @Override
  public SearchExpression getRightOperand() {
    return right;
  }

  @Override
  public String toString() {
    // Recurses into both operands, so a left "a", right "b" and AND give "(a AND b)"; a null
    // operand or operator throws NullPointerException.
    return ("(" + left.toString() + " " + operator.name() + " " + right.toString() + ")");
  }
}
