package com.calvelio.osa.odata.commons.core.expression;

/**
 * Add two values self + other
 */
public interface AddExpression extends BinaryCommonExpression {

}
