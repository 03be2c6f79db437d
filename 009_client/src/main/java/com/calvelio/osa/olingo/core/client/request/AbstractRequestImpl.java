package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.BatchableRequest;

import org.apache.olingo.client.api.communication.request.ODataBasicRequest;
import org.apache.olingo.client.api.communication.response.ODataResponse;

/**
 * Wraps one Olingo request R that answers with S: executes it as it is; never a change set.
 */
public abstract class AbstractRequestImpl<R extends ODataBasicRequest<S>, S extends ODataResponse>
		implements BatchableRequest {

	private final R wrappedRequest;

	protected AbstractRequestImpl(R wrappedRequest) {
		this.wrappedRequest = wrappedRequest;
	}

	public S execute() {
		return wrappedRequest.execute();
	}

	@Override
	public R getWrappedRequest() {
		return wrappedRequest;
	}

	@Override
	public boolean isChangeSet() {
		return false;
	}

}
