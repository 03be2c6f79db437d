package com.calvelio.osa.odata.commons.core.expression;

/**
 * Composite CommonExpression however it returns Boolean value.
 * such as StartsWith and EndsWith both of which have two
 * operands i.e. target and String.
 *
 */
public interface BoolMethodExpression extends MethodCallExpression, BoolCommonExpression {

  /**
   * getTarget is the string being tested, and getValue is the string it is tested against.
   */
  CommonExpression getTarget();

  CommonExpression getValue();
}
