package com.calvelio.osa.odata.commons.core.expression;

/**
 * Required for binary boolean common expression
 */
public interface BinaryBoolCommonExpression extends CommonExpression {

  /**
   * Both operands are boolean expressions, unlike the general operands of BinaryCommonExpression.
   */
  BoolCommonExpression getLHS();

  BoolCommonExpression getRHS();
}
