package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.GetReferencesRequest;

import org.apache.olingo.client.api.communication.request.retrieve.ODataRetrieveRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientEntitySet;

/**
 * Wraps Olingo's entity set request, or its delta request when changes are tracked. A delta is an
 * entity set too, so both answer with a response whose body is a {@link ClientEntitySet}; the
 * caller that follows a delta link casts the body to ClientDelta.
 */
public class GetEntitiesRequestImpl<T> implements GetReferencesRequest<T> {

	private final ODataRetrieveRequest<? extends ClientEntitySet> wrappedRequest;

	public GetEntitiesRequestImpl(ODataRetrieveRequest<? extends ClientEntitySet> wrappedRequest) {
		this.wrappedRequest = wrappedRequest;
	}

	@SuppressWarnings("unchecked")
	public ODataRetrieveResponse<ClientEntitySet> execute() {
		return (ODataRetrieveResponse<ClientEntitySet>) wrappedRequest.execute();
	}

	@Override
	public ODataRetrieveRequest<? extends ClientEntitySet> getWrappedRequest() {
		return wrappedRequest;
	}

	@Override
	public boolean isChangeSet() {
		return false;
	}

}
