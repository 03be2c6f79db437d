package com.calvelio.osa.odata.commons.core.expression;

/**
 * Floor Method Call Expression
 */
public interface FloorMethodCallExpression extends MethodCallExpression {

  /**
   * The numeric expression to round down.
   */
  CommonExpression getTarget();
}
