// Stand-in for the odata4j fork's org.odata4j.core.OEntityCollections: factory of OEntityCollection.
package org.odata4j.core;

import java.net.URI;

import org.core4j.Enumerable;

public class OEntityCollections {

  private OEntityCollections() {
  }

  public static <T> OEntityCollection<T> create(final Enumerable<T> entities, final URI next, final Integer count) {
    return new OEntityCollection<T>() {
      @Override
      public Enumerable<T> getEntities() {
        return entities;
      }

      @Override
      public URI getNext() {
        return next;
      }

      @Override
      public Integer getCount() {
        return count;
      }
    };
  }
}
