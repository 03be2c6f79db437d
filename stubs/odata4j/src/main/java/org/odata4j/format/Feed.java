// Stand-in for the odata4j fork's org.odata4j.format.Feed: 0.7.0's parsed feed plus the inline count
// ($inlinecount) the server sent.
package org.odata4j.format;

public interface Feed {

  String getNext();

  Iterable<Entry> getEntries();

  /** The $inlinecount of the feed, or null when the payload has none (or the parser reads none). */
  default Long getCount() {
    return null;
  }
}
