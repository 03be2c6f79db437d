package com.calvelio.osa.odata.commons.core.expression;

/**
 * either true or false
 *
 */
public interface BooleanLiteral extends LiteralExpression, BoolCommonExpression {
  /**
   * The value is a primitive boolean, so this literal never carries null.
   */
  boolean getValue();
}
