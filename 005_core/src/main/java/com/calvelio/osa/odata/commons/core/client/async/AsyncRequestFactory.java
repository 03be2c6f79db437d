/*
 * Factory for asynchronous wrappers: one around a single batchable request, another around a whole
 * batch that can take more requests later.
 */
package com.calvelio.osa.odata.commons.core.client.async;

import com.calvelio.osa.odata.commons.core.client.request.BatchRequest;
import com.calvelio.osa.odata.commons.core.client.request.BatchableRequest;
import com.calvelio.osa.odata.commons.core.client.response.BatchResponse;

public interface AsyncRequestFactory {

	public <T extends BatchResponse> AsyncRequestWrapper<T>  getAsyncRequestWrapper (BatchableRequest batchableRequest );
	
	public AsyncBatchRequestWrapper getAsyncBatchRequestWrapper( BatchRequest req);
}
