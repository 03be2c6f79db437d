package com.calvelio.osa.odata.commons.core.client.request;

/**
 * BatchableRequest interface, all the parent requests have to implement this one in order to be added in batch
 *
 */
public interface BatchableRequest {

	public abstract Object getWrappedRequest();
	
	/**
	 * True marks the request as a change set rather than a single operation.
	 */
	public abstract boolean isChangeSet();
}
