/*
 * Literal expression node whose value is read back as a signed Java byte.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface SByteLiteral extends LiteralExpression {

  byte getValue();
}
