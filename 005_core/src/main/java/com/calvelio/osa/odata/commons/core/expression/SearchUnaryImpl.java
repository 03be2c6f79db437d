package com.calvelio.osa.odata.commons.core.expression;

/**
 * An operator applied to one term, written in prefix order, e.g. "NOT red".
 */
public class SearchUnaryImpl extends SearchExpressionImpl implements SearchUnary {

  private final SearchOperator operator;
  private final SearchTerm operand;

  public SearchUnaryImpl(final SearchOperator operator, final SearchTerm operand) {
    this.operator = operator;
    this.operand = operand;
  }

  @Override
  public SearchOperator getOperator() {
    return operator;
  }

  @Override
  public SearchTerm getOperand() {
    return operand;
  }

  @Override
  public String toString() {
    return operator.name() + " " + operand.toString();
  }
}
