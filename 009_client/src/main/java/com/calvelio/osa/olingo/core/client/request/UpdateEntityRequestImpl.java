package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;

import org.apache.olingo.client.api.communication.request.cud.ODataEntityUpdateRequest;
import org.apache.olingo.client.api.communication.response.ODataEntityUpdateResponse;
import org.apache.olingo.client.api.domain.ClientEntity;

/**
 * Wraps Olingo's entity update request (PATCH or PUT, as its UpdateType says).
 */
public class UpdateEntityRequestImpl implements UpdateEntityRequest {

	private final ODataEntityUpdateRequest<ClientEntity> wrappedRequest;

	public UpdateEntityRequestImpl(ODataEntityUpdateRequest<ClientEntity> wrappedRequest) {
		this.wrappedRequest = wrappedRequest;
	}

	public ODataEntityUpdateResponse<ClientEntity> execute() {
		return wrappedRequest.execute();
	}

	@Override
	public ODataEntityUpdateRequest<ClientEntity> getWrappedRequest() {
		return wrappedRequest;
	}

	@Override
	public boolean isChangeSet() {
		return false;
	}

}
