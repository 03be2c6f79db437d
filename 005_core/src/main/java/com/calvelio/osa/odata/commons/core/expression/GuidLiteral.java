package com.calvelio.osa.odata.commons.core.expression;

/**
 * 128-bit globally unique identifier
 */
public interface GuidLiteral extends LiteralExpression {
  /**
   * Guid is this package's own type, not java.util.UUID.
   */
  Guid getValue();
}
