/*
 * Handle on an asynchronous response exposing headers, preference status, completion, the result,
 * and a forced monitor check at a URI.
 */
package com.calvelio.osa.odata.commons.core.client.async;

import java.net.URI;
import java.util.Map;

public interface OlingoAsyncResponseWrapper {

	public OlingoAsyncResponseWrapper execute();
	public Map<String, String> getHeaders();
	public boolean isPreferenceApplied();
	public boolean isDone();
	public <R> R getResponse();
	public OlingoAsyncResponseWrapper forceNextMonitorCheck( URI uri);
}
