package com.calvelio.osa.odata.commons.core.expression;

/**
 * A single search word, sent as given: no quoting is added, so a term holding blanks reads as
 * several words on the server.
 */
public class SearchTermImpl extends SearchExpressionImpl implements SearchTerm {

  private final String searchTerm;

  public SearchTermImpl(final String searchTerm) {
    this.searchTerm = searchTerm;
  }

  @Override
  public String getSearchTerm() {
    return searchTerm;
  }

  @Override
  public String toString() {
    return searchTerm;
  }
}
