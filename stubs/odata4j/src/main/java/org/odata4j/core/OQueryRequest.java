// Stand-in for the odata4j fork's org.odata4j.core.OQueryRequest: 0.7.0's query request plus
// $inlinecount=allpages.
package org.odata4j.core;

import org.core4j.Enumerable;
import org.odata4j.exceptions.ODataProducerException;

public interface OQueryRequest<T> {

  Enumerable<T> execute() throws ODataProducerException;

  OQueryRequest<T> top(int top);

  OQueryRequest<T> skip(int skip);

  OQueryRequest<T> orderBy(String orderBy);

  OQueryRequest<T> filter(String filter);

  OQueryRequest<T> select(String select);

  OQueryRequest<T> nav(Object keyValue, String navProperty);

  OQueryRequest<T> nav(OEntityKey key, String navProperty);

  OQueryRequest<T> custom(String name, String value);

  OQueryRequest<T> expand(String expand);

  /** Asks for the total count ($inlinecount=allpages). */
  OQueryRequest<T> inlineCount();

  /** The result with its next link and inline count (here: all of execute(), without them). */
  default OEntityCollection<T> executeQuery() throws ODataProducerException {
    return OEntityCollections.create(execute(), null, null);
  }
}
