/*
 * Asynchronous wrapper for a batch whose responses are BatchResponse; further batchable requests
 * are appended through addRequest.
 */
package com.calvelio.osa.odata.commons.core.client.async;

import com.calvelio.osa.odata.commons.core.client.request.BatchableRequest;
import com.calvelio.osa.odata.commons.core.client.response.BatchResponse;

public interface AsyncBatchRequestWrapper  extends
		AsyncRequestWrapper<BatchResponse> {

	void addRequest( BatchableRequest req );
}
