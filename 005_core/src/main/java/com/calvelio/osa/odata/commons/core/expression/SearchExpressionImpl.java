package com.calvelio.osa.odata.commons.core.expression;

/**
 * Base of the search nodes. QueryBuilder sends toString as the $search value, so every node must
 * give its own text.
 */
public abstract class SearchExpressionImpl implements SearchExpression {

  @Override
  public abstract String toString();
}
