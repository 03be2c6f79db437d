package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.CreateStreamRequest;

import org.apache.olingo.client.api.communication.request.streamed.MediaEntityCreateStreamManager;
import org.apache.olingo.client.api.communication.request.streamed.ODataMediaEntityCreateRequest;
import org.apache.olingo.client.api.domain.ClientEntity;

/**
 * Wraps Olingo's media entity create request. execute starts the upload of the stream given to the
 * request and returns its manager, whose getResponse waits for the answer.
 */
public class CreateStreamRequestImpl<T> implements CreateStreamRequest<T> {

	private final ODataMediaEntityCreateRequest<ClientEntity> wrappedRequest;

	public CreateStreamRequestImpl(ODataMediaEntityCreateRequest<ClientEntity> wrappedRequest) {
		this.wrappedRequest = wrappedRequest;
	}

	public MediaEntityCreateStreamManager<ClientEntity> execute() {
		return wrappedRequest.payloadManager();
	}

	@Override
	public ODataMediaEntityCreateRequest<ClientEntity> getWrappedRequest() {
		return wrappedRequest;
	}

	@Override
	public boolean isChangeSet() {
		return false;
	}

}
