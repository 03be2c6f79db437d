/*
 * Date-time literal node holding a LocalDateTime without zone or offset.
 */
package com.calvelio.osa.odata.commons.core.expression;

import java.time.LocalDateTime;

/**
 * LocalDateTime
 */
public interface DateTimeLiteral extends LiteralExpression {
  LocalDateTime getValue();
}
