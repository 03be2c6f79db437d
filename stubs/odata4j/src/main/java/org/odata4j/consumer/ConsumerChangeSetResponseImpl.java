// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerChangeSetResponseImpl: a change set's
// response as one batch response whose entity is the list of the operations' responses. Its status
// is 202 (Accepted), the status of a batch part that holds a change set.
package org.odata4j.consumer;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.odata4j.core.ODataClientChangeSetResponse;

public class ConsumerChangeSetResponseImpl implements ODataClientChangeSetResponse, ODataClientBatchResponse {

  private final List<ODataClientBatchResponse> responses = new ArrayList<ODataClientBatchResponse>();

  @Override
  public void add(ODataClientBatchResponse response) {
    responses.add(response);
  }

  @Override
  public List<ODataClientBatchResponse> getResponses() {
    return responses;
  }

  @Override
  public int getStatus() {
    return 202;
  }

  @Override
  public MultivaluedMap<String, String> getHeaders() {
    return null;
  }

  @Override
  public Object getEntity() {
    return responses;
  }
}
