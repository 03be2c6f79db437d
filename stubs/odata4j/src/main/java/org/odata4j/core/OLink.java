// Stand-in for the odata4j fork's org.odata4j.core.OLink: 0.7.0's link plus the skip token of an
// inline collection that holds only the first page of the related entities.
package org.odata4j.core;

import java.util.List;

public interface OLink extends Titled {

  String getTitle();

  String getRelation();

  String getHref();

  boolean isInline();

  boolean isCollection();

  OEntity getRelatedEntity();

  List<OEntity> getRelatedEntities();

  /** The $skiptoken of the next page of an inline collection, or null when it is complete. */
  default String getSkipToken() {
    return null;
  }
}
