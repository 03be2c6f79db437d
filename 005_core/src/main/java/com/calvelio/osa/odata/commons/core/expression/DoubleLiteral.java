/*
 * Double literal node whose value is a primitive 64-bit double.
 */
package com.calvelio.osa.odata.commons.core.expression;

/**
 * 64 bit float
 */
public interface DoubleLiteral extends LiteralExpression {
  double getValue();
}
