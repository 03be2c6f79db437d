package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.DeleteReferenceRequest;

import org.apache.olingo.client.api.communication.request.cud.ODataDeleteRequest;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;

/**
 * Wraps Olingo's delete request sent to a navigation property's $ref.
 */
public class DeleteReferenceRequestImpl implements DeleteReferenceRequest {

	private final ODataDeleteRequest wrappedRequest;

	public DeleteReferenceRequestImpl(ODataDeleteRequest wrappedRequest) {
		this.wrappedRequest = wrappedRequest;
	}

	public ODataDeleteResponse execute() {
		return wrappedRequest.execute();
	}

	@Override
	public ODataDeleteRequest getWrappedRequest() {
		return wrappedRequest;
	}

	@Override
	public boolean isChangeSet() {
		return false;
	}

}
