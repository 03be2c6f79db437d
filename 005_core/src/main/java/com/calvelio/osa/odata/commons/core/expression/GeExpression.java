package com.calvelio.osa.odata.commons.core.expression;

/**
 * Greater-or-equal comparison of two values
 */
public interface GeExpression extends BoolCommonExpression, BinaryCommonExpression {
  // NO-OP
}
