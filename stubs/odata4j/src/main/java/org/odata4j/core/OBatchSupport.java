// Stand-in for the odata4j fork's org.odata4j.core.OBatchSupport: a consumer request that can be
// sent as a part of a $batch request and read its result from the part of the batch response.
package org.odata4j.core;

import java.util.Map;

import org.odata4j.format.FormatType;

public interface OBatchSupport {

  /** The request as a batch part (an application/http message, or a nested change set). */
  String formatRequest(FormatType formatType, Map<String, String> headers);

  /** The result of the request, read from the body of its response part. */
  Object getResult(ODataVersion version, Object payload, FormatType formatType);
}
