package com.calvelio.osa.odata.commons.core.expression;

import java.util.UUID;

/**
 * The value of a GuidLiteral. It is kept apart from java.util.UUID so that the expression tree
 * carries its own type; the text form is the usual 8-4-4-4-12 hex layout in lower case.
 */
public class Guid {

  private final UUID value;

  private Guid(final UUID value) {
    this.value = value;
  }

  /**
   * Parses the 8-4-4-4-12 hex form; text that is not a guid throws IllegalArgumentException.
   */
  public static Guid fromString(final String value) {
    return new Guid(UUID.fromString(value));
  }

  @Override
  public String toString() {
    return value.toString();
  }
}
