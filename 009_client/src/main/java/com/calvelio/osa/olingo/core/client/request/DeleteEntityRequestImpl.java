package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.DeleteEntityRequest;

import org.apache.olingo.client.api.communication.request.cud.ODataDeleteRequest;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;

/**
 * Wraps Olingo's delete request for an entity or its media stream.
 */
public class DeleteEntityRequestImpl implements DeleteEntityRequest {

	private final ODataDeleteRequest wrappedRequest;

	public DeleteEntityRequestImpl(ODataDeleteRequest wrappedRequest) {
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
