package com.calvelio.osa.odata.commons.core.expression;

/**
 * Represents the "hour" terminal in an expression tree
 */
public interface HourMethodCallExpression extends MethodCallExpression {

  /**
   * The time or date-time expression whose hour is taken.
   */
  CommonExpression getTarget();
}
