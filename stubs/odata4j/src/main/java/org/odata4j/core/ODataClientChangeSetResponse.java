// Stand-in for the odata4j fork's org.odata4j.core.ODataClientChangeSetResponse: the responses to
// the operations of one change set, in request order.
package org.odata4j.core;

import java.util.List;

import org.odata4j.consumer.ODataClientBatchResponse;

public interface ODataClientChangeSetResponse {

  void add(ODataClientBatchResponse response);

  List<ODataClientBatchResponse> getResponses();
}
