package com.calvelio.osa.odata.commons.core.expression;

/**
 * Enum constant together with its OData representation.
 */
public interface EnumLiteral extends LiteralExpression {

  /**
   * getOdataValue gives the OData text for this constant; do not assume it equals name().
   */
  Enum<?> getValue();

  String getOdataValue();
}
