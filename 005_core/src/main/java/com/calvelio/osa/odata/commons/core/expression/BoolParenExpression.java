package com.calvelio.osa.odata.commons.core.expression;

/**
 * Boolean expression enclosed in parentheses.
 */
public interface BoolParenExpression extends BoolCommonExpression {

  /**
   * Returns the expression enclosed in parentheses.
   */
  CommonExpression getExpression();
}
