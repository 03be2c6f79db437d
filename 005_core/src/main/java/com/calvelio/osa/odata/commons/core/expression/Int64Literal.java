/*
 * Literal expression node whose value is read back as a primitive Java long.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface Int64Literal extends LiteralExpression {

  long getValue();
}
