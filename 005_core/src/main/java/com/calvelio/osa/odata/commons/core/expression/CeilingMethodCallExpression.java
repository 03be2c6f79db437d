package com.calvelio.osa.odata.commons.core.expression;

/**
 * Ceiling Method Call Expression
 */
public interface CeilingMethodCallExpression extends MethodCallExpression {

  /**
   * The numeric expression to round up.
   */
  CommonExpression getTarget();
}
