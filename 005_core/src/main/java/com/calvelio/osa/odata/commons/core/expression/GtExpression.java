package com.calvelio.osa.odata.commons.core.expression;

/**
 * Greater-than comparison of two values
 */
public interface GtExpression extends BoolCommonExpression, BinaryCommonExpression {
  // NO-OP
}
