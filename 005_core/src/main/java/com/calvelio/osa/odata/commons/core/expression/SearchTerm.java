package com.calvelio.osa.odata.commons.core.expression;

/**
  Model a search term for a full text search expression.
 **/
public interface SearchTerm extends SearchExpression {

  String getSearchTerm();
}
