package com.calvelio.osa.odata.commons.core.expression;

/**
 * Divide two values self / other
 */
public interface DivExpression extends CommonExpression, BinaryCommonExpression {
  //NO-OP
}
