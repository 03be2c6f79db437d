/*
 * Decimal literal node whose value is an arbitrary-precision BigDecimal.
 */
package com.calvelio.osa.odata.commons.core.expression;

import java.math.BigDecimal;

/**
 * Decimal
 */
public interface DecimalLiteral extends LiteralExpression {
  BigDecimal getValue();
}
