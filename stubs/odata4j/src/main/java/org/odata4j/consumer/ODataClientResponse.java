// Stand-in for the odata4j fork's org.odata4j.consumer.ODataClientResponse: 0.7.0's response plus its
// body as a stream (media resources, function results read as streams).
package org.odata4j.consumer;

import java.io.InputStream;

import javax.ws.rs.core.MultivaluedMap;

public interface ODataClientResponse {

  MultivaluedMap<String, String> getHeaders();

  void close();

  /** The response body, or null when there is none. */
  InputStream getEntityInputStream();
}
