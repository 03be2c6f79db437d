// Stand-in for the odata4j fork's org.odata4j.internal.FeedCustomizationMapping: 0.7.0's Atom feed
// customization plus the entity set and the (derived) entity type the consumer reads and writes.
package org.odata4j.internal;

public class FeedCustomizationMapping {

  public String titlePropName;
  public String summaryPropName;
  public String entitySetName;
  public String entityTypeFQName;

  public FeedCustomizationMapping() {
  }

  public FeedCustomizationMapping(String entitySetName, String entityTypeFQName) {
    this.entitySetName = entitySetName;
    this.entityTypeFQName = entityTypeFQName;
  }
}
