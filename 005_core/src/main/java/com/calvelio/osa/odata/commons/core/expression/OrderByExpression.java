package com.calvelio.osa.odata.commons.core.expression;

/**
  Model an orderby item with its property name, sort direction and expression.
 **/
public interface OrderByExpression extends CommonExpression {

  String getPropertyName();

  Direction getDirection();

  CommonExpression getExpression();

  /**
   * Only two constants exist, with no third one for an unspecified direction.
   */
  enum Direction {
    ASCENDING,
    DESCENDING
  }
}
