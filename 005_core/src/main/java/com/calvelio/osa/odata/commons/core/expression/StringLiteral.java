/*
 * Literal expression node whose value is read back as a Java String.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface StringLiteral extends LiteralExpression {

  String getValue();
}
