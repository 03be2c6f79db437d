/*
 * Binary expression marker with no members and no boolean supertype.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface MulExpression extends BinaryCommonExpression {
}
