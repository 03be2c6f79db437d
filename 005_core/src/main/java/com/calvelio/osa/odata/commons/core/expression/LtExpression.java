/*
 * Marker that combines the boolean and binary expression contracts without adding members.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface LtExpression extends BoolCommonExpression, BinaryCommonExpression {

}
