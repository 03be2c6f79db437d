package com.calvelio.osa.odata.commons.core.expression;

/**
 * Logical and of two boolean expressions
 */
public interface AndExpression extends BoolCommonExpression, BinaryBoolCommonExpression {
  // NO-OP
}
