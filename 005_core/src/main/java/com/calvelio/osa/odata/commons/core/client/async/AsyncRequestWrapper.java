/*
 * Fluent asynchronous request: wait and callback return the wrapper for chaining, and execute
 * hands back a response wrapper.
 */
package com.calvelio.osa.odata.commons.core.client.async;

import com.calvelio.osa.odata.commons.core.client.response.BatchResponse;

import java.net.URI;

public interface AsyncRequestWrapper<T extends BatchResponse>  {

	public AsyncRequestWrapper<T> wait( int millis );
	public AsyncRequestWrapper<T> callback( URI checkUri);
	public OlingoAsyncResponseWrapper execute();
}
