package com.calvelio.osa.odata.commons.core.expression;

/**
 * Represents the "date" terminal in an expression tree
 */

public interface DateMethodCallExpression extends MethodCallExpression {

  /**
   * The expression that the date function is applied to.
   */
  CommonExpression getTarget();

}
