package com.calvelio.osa.odata.commons.core.expression;

/**
 * Equality comparison of two values
 */
public interface EqExpression extends BoolCommonExpression, BinaryCommonExpression {
  //NO-OP
}
