package com.calvelio.osa.odata.commons.core.expression;

/**
  Model a binary logical operator search expression (for a full text search).
 **/
public interface SearchBinary extends SearchExpression {

  SearchOperator getOperator();

  /**
   * Both sides are SearchExpressions, so either may itself be another SearchBinary, which allows
   * chains such as a AND b OR c.
   */
  SearchExpression getLeftOperand();

  SearchExpression getRightOperand();
}
