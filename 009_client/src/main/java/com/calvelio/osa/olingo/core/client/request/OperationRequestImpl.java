package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;

import org.apache.olingo.client.api.communication.request.invoke.ODataInvokeRequest;
import org.apache.olingo.client.api.communication.response.ODataInvokeResponse;
import org.apache.olingo.client.api.domain.ClientInvokeResult;

/**
 * Wraps Olingo's invoke request for a function (GET) or an action (POST). T is the kind of
 * result: an entity, an entity set, a property or no content.
 */
public class OperationRequestImpl<T extends ClientInvokeResult> implements OperationRequest {

	private final ODataInvokeRequest<T> wrappedRequest;

	public OperationRequestImpl(ODataInvokeRequest<T> wrappedRequest) {
		this.wrappedRequest = wrappedRequest;
	}

	public ODataInvokeResponse<T> execute() {
		return wrappedRequest.execute();
	}

	@Override
	public ODataInvokeRequest<T> getWrappedRequest() {
		return wrappedRequest;
	}

	@Override
	public boolean isChangeSet() {
		return false;
	}

}
