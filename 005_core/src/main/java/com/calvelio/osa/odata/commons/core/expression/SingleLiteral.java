/*
 * Literal expression node whose value is read back as a Java float.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface SingleLiteral extends LiteralExpression {

  float getValue();
}
