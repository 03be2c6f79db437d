// Stand-in for the odata4j fork's org.odata4j.producer.ODataHeadersContext: read access to the
// request headers, with the JAX-RS HttpHeaders behind them.
package org.odata4j.producer;

import java.util.Collection;

import javax.ws.rs.core.HttpHeaders;

public interface ODataHeadersContext {

  Collection<String> getRequestHeaderFieldNames();

  /** The first value of the header, matched ignoring case, or null. */
  String getRequestHeaderValue(String fieldName);

  Collection<String> getRequestHeaderValues(String fieldName);

  HttpHeaders getHeaders();
}
