package com.calvelio.osa.odata.commons.core.expression;

/**
 * unsigned integer in the range: 0-255
 */
public interface ByteLiteral extends LiteralExpression {
  /**
   * Java bytes are signed, so 200 comes back as -56. Use getValue() & 0xFF to get the range 0-255.
   */
  byte getValue();
}
