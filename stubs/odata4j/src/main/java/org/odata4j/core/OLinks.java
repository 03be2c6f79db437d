// Stand-in for the odata4j fork's org.odata4j.core.OLinks: 0.7.0's link factories plus an inline
// collection paged by a skip token (its first page of at most maxResults entities).
package org.odata4j.core;

import java.util.List;

public class OLinks {

  private OLinks() {
  }

  public static ORelatedEntitiesLink relatedEntities(String relation, String title, String href) {
    return new EntitiesLink(relation, title, href);
  }

  public static ORelatedEntitiesLinkInline relatedEntitiesInline(String relation, String title, String href,
      List<OEntity> relatedEntities) {
    return new EntitiesLinkInline(relation, title, href, relatedEntities, null, null);
  }

  /**
   * @param skipToken the token of the next page (the key of the last entity of this one), or null
   * @param maxResults the page size the collection was cut at, or null
   */
  public static ORelatedEntitiesLinkInline relatedEntitiesInline(String relation, String title, String href,
      List<OEntity> relatedEntities, String skipToken, Integer maxResults) {
    return new EntitiesLinkInline(relation, title, href, relatedEntities, skipToken, maxResults);
  }

  public static ORelatedEntityLink relatedEntity(String relation, String title, String href) {
    return new EntityLink(relation, title, href);
  }

  public static ORelatedEntityLinkInline relatedEntityInline(String relation, String title, String href, OEntity relatedEntity) {
    return new EntityLinkInline(relation, title, href, relatedEntity);
  }

  private abstract static class Link implements OLink {

    private final String relation;
    private final String title;
    private final String href;
    private final boolean inline;
    private final boolean collection;

    Link(String relation, String title, String href, boolean inline, boolean collection) {
      this.relation = relation;
      this.title = title;
      this.href = href;
      this.inline = inline;
      this.collection = collection;
    }

    @Override
    public boolean isInline() {
      return inline;
    }

    @Override
    public boolean isCollection() {
      return collection;
    }

    @Override
    public String getTitle() {
      return title;
    }

    @Override
    public String getRelation() {
      return relation;
    }

    @Override
    public String getHref() {
      return href;
    }

    @Override
    public OEntity getRelatedEntity() {
      return null;
    }

    @Override
    public List<OEntity> getRelatedEntities() {
      return null;
    }

    @Override
    public String toString() {
      return String.format("%s[rel=%s,title=%s,href=%s]", getClass().getSimpleName(), relation, title, href);
    }
  }

  private static class EntitiesLink extends Link implements ORelatedEntitiesLink {

    EntitiesLink(String relation, String title, String href) {
      super(relation, title, href, false, true);
    }
  }

  private static class EntitiesLinkInline extends Link implements ORelatedEntitiesLinkInline {

    private final List<OEntity> relatedEntities;
    private final String skipToken;
    private final Integer maxResults;

    EntitiesLinkInline(String relation, String title, String href, List<OEntity> relatedEntities, String skipToken,
        Integer maxResults) {
      super(relation, title, href, true, true);
      this.relatedEntities = relatedEntities;
      this.skipToken = skipToken;
      this.maxResults = maxResults;
    }

    @Override
    public List<OEntity> getRelatedEntities() {
      return relatedEntities;
    }

    @Override
    public String getSkipToken() {
      return skipToken;
    }

    @Override
    public String toString() {
      return super.toString() + (skipToken == null ? "" : "[skiptoken=" + skipToken + ",max=" + maxResults + "]");
    }
  }

  private static class EntityLink extends Link implements ORelatedEntityLink {

    EntityLink(String relation, String title, String href) {
      super(relation, title, href, false, false);
    }
  }

  private static class EntityLinkInline extends Link implements ORelatedEntityLinkInline {

    private final OEntity relatedEntity;

    EntityLinkInline(String relation, String title, String href, OEntity relatedEntity) {
      super(relation, title, href, true, false);
      this.relatedEntity = relatedEntity;
    }

    @Override
    public OEntity getRelatedEntity() {
      return relatedEntity;
    }
  }
}
