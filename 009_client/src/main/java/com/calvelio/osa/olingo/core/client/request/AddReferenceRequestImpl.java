package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.AddReferenceRequest;

import org.apache.olingo.client.api.communication.request.cud.ODataReferenceAddingRequest;
import org.apache.olingo.client.api.communication.response.ODataReferenceAddingResponse;

/**
 * Wraps Olingo's reference request that POSTs a reference to a collection navigation property's
 * $ref.
 */
public class AddReferenceRequestImpl implements AddReferenceRequest {

	private final ODataReferenceAddingRequest wrappedRequest;

	public AddReferenceRequestImpl(ODataReferenceAddingRequest wrappedRequest) {
		this.wrappedRequest = wrappedRequest;
	}

	public ODataReferenceAddingResponse execute() {
		return wrappedRequest.execute();
	}

	@Override
	public ODataReferenceAddingRequest getWrappedRequest() {
		return wrappedRequest;
	}

	@Override
	public boolean isChangeSet() {
		return false;
	}

}
