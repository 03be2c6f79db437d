/*
 * Marker that is both a boolean and a binary expression and declares nothing further.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface NeExpression extends BoolCommonExpression, BinaryCommonExpression {

}
