package com.calvelio.osa.odata.commons.core.expression;

/**
 * Represents the "fractionalseconds" terminal in an expression tree
 */
public interface FractionalSecondsMethodCallExpression extends MethodCallExpression {

  /**
   * The time or date-time expression whose fractional seconds are taken.
   */
  CommonExpression getTarget();
}
