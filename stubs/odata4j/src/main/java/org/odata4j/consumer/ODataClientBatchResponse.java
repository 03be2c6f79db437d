// Stand-in for the odata4j fork's org.odata4j.consumer.ODataClientBatchResponse: the response to one
// part of a $batch request.
package org.odata4j.consumer;

import javax.ws.rs.core.MultivaluedMap;

public interface ODataClientBatchResponse {

  int getStatus();

  MultivaluedMap<String, String> getHeaders();

  /** The parsed result: an OObject, an OEntityCollection, a count, a stream, an exception, or the
   *  list of responses of a change set. */
  Object getEntity();
}
