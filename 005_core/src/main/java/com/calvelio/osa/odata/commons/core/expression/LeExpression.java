/*
 * Marker type that is both a boolean and a binary expression and adds no members.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface LeExpression extends BoolCommonExpression, BinaryCommonExpression {
}
