/*
 * Literal expression node whose value is read back as a primitive Java int.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface IntegralLiteral extends LiteralExpression {

  int getValue();
}
