// Stand-in for the odata4j fork's org.odata4j.core.OEntityCollection: one page of a query result
// as the consumer reads it, with the next link and the inline count the server sent.
package org.odata4j.core;

import java.net.URI;

import org.core4j.Enumerable;

public interface OEntityCollection<T> {

  Enumerable<T> getEntities();

  /** The next link (URL of the following page), or null on the last page. */
  URI getNext();

  /** The $inlinecount the server sent, or null. */
  Integer getCount();
}
