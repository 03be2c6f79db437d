package com.calvelio.osa.odata.commons.core.expression;

/**
 * Represents the "in" (that is, [NOT] IN) terminal in an expression tree
 */
public interface InExpression extends BoolCommonExpression, BinaryCommonExpression {

}
