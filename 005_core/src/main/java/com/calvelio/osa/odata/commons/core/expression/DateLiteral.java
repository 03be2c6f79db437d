/*
 * Date literal node carrying its value as a zone-less LocalDateTime.
 */
package com.calvelio.osa.odata.commons.core.expression;

import java.time.LocalDateTime;

/**
 * Date
 */
public interface DateLiteral extends LiteralExpression {
  LocalDateTime getValue();
}
