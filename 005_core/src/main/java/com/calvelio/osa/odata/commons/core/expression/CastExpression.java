package com.calvelio.osa.odata.commons.core.expression;

/**
 * Cast of an expression to the given type
 */
public interface CastExpression extends CommonExpression {

  CommonExpression getExpression();

  /**
   * The target type is held as a name string, not as a resolved type object.
   */
  String getType();
}
