package com.calvelio.osa.odata.commons.core.expression;

/**
 * Represents the "day" terminal in an expression tree
 */
public interface DayMethodCallExpression extends MethodCallExpression {

  /**
   * The date or date-time expression whose day of month is taken.
   */
  CommonExpression getTarget();
}
