/*
 * Date-time literal node with a zone, held as a ZonedDateTime.
 */
package com.calvelio.osa.odata.commons.core.expression;

import java.time.ZonedDateTime;

/**
 * ZonedDateTime
 */
public interface DateTimeOffsetLiteral extends LiteralExpression {
  ZonedDateTime getValue();
}
