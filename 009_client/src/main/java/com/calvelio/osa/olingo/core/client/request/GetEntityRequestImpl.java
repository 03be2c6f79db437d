/*
 * Unlike the wrappers built on AbstractRequestImpl, this class keeps its Olingo entity request in
 * a final field and runs it itself, so execute and getWrappedRequest both work on that one
 * request.
 */
package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.GetReferenceRequest;

import org.apache.olingo.client.api.communication.request.retrieve.ODataEntityRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientEntity;

/**
 * Wraps Olingo's entity request: an entity by key, or the entity a single-valued navigation
 * property refers to.
 */
public class GetEntityRequestImpl<T> implements GetReferenceRequest<T> {

	private final ODataEntityRequest<ClientEntity> wrappedRequest;

	public GetEntityRequestImpl(ODataEntityRequest<ClientEntity> wrappedRequest) {
		this.wrappedRequest = wrappedRequest;
	}

	/**
	 * Nothing is cached here; each call delegates to the wrapped request's execute and returns
	 * Olingo's response with the ClientEntity body.
	 */
	public ODataRetrieveResponse<ClientEntity> execute() {
		return wrappedRequest.execute();
	}

	@Override
	public ODataEntityRequest<ClientEntity> getWrappedRequest() {
		return wrappedRequest;
	}

	/**
	 * A read by key is reported as outside any change set.
	 */
	@Override
	public boolean isChangeSet() {
		return false;
	}

}
