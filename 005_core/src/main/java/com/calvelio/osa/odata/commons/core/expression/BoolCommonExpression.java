package com.calvelio.osa.odata.commons.core.expression;

/**
 * Expression that evaluates to a boolean value.
 *
 */
public interface BoolCommonExpression extends CommonExpression {
}
