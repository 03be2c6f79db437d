package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.UpdateStreamRequest;

import org.apache.olingo.client.api.communication.request.streamed.MediaEntityUpdateStreamManager;
import org.apache.olingo.client.api.communication.request.streamed.ODataMediaEntityUpdateRequest;
import org.apache.olingo.client.api.domain.ClientEntity;

/**
 * Wraps Olingo's media entity update request (PUT to $value). execute starts the upload and
 * returns its manager, whose getResponse waits for the answer.
 */
public class UpdateStreamRequestImpl<T> implements UpdateStreamRequest<T> {

	private final ODataMediaEntityUpdateRequest<ClientEntity> wrappedRequest;

	public UpdateStreamRequestImpl(ODataMediaEntityUpdateRequest<ClientEntity> wrappedRequest) {
		this.wrappedRequest = wrappedRequest;
	}

	public MediaEntityUpdateStreamManager<ClientEntity> execute() {
		return wrappedRequest.payloadManager();
	}

	@Override
	public ODataMediaEntityUpdateRequest<ClientEntity> getWrappedRequest() {
		return wrappedRequest;
	}

	@Override
	public boolean isChangeSet() {
		return false;
	}

}
