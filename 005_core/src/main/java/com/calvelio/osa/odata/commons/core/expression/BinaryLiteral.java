package com.calvelio.osa.odata.commons.core.expression;

/**
 * Hexadecimal digit pairs without any leading 0x notation.
 */
public interface BinaryLiteral extends LiteralExpression {
  /**
   * The decoded bytes take two hex digits per byte, so ten digits give five bytes.
   */
  byte[] getValue();
}
