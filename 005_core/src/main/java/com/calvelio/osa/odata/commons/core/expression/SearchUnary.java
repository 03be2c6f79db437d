package com.calvelio.osa.odata.commons.core.expression;

/**
  Model a unary logical operator search expression (for a full text search).
 **/
public interface SearchUnary extends SearchExpression {

  SearchOperator getOperator();

  /**
   * The operand is typed as a SearchTerm, so a unary operator applies to a single term and never
   * to a nested binary or unary expression.
   */
  SearchTerm getOperand();
}
