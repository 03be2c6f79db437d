package com.calvelio.osa.odata.commons.core.expression;

import java.time.LocalTime;

/**
 * A LocalTime stays within 00:00 to 23:59:59.999999999 and has no date or zone, unlike the
 * Duration held by TimeLiteral.
 */
public interface TimeOfDayLiteral extends LiteralExpression {

  /**
   * Returns the LocalTime representing this object.
   * @return the LocalTime value of this object
   */
  LocalTime getValue();
}
