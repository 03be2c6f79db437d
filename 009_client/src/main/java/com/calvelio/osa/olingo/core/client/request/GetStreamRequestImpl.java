/*
 * Holds one Olingo media request and runs it itself. execute hands back the response with an
 * InputStream body, so this class parses no payload, unlike the entity reads.
 */
package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.GetStreamRequest;

import java.io.InputStream;

import org.apache.olingo.client.api.communication.request.retrieve.ODataMediaRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;

/**
 * Wraps Olingo's media request that reads an entity's $value.
 */
public class GetStreamRequestImpl<T> implements GetStreamRequest<T> {

	private final ODataMediaRequest wrappedRequest;

	public GetStreamRequestImpl(ODataMediaRequest wrappedRequest) {
		this.wrappedRequest = wrappedRequest;
	}

	/**
	 * The stream is returned unread; reading and closing it is left to whoever calls execute.
	 */
	public ODataRetrieveResponse<InputStream> execute() {
		return wrappedRequest.execute();
	}

	@Override
	public ODataMediaRequest getWrappedRequest() {
		return wrappedRequest;
	}

	@Override
	public boolean isChangeSet() {
		return false;
	}

}
