package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.GetCountRequest;

import org.apache.olingo.client.api.communication.request.retrieve.ODataValueRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;

/**
 * Wraps Olingo's value request for a $count segment; the count arrives as the plain-text value.
 */
public class GetCountRequestImpl
		extends AbstractRequestImpl<ODataValueRequest, ODataRetrieveResponse<ClientPrimitiveValue>>
		implements GetCountRequest {

	public GetCountRequestImpl(ODataValueRequest wrappedRequest) {
		super(wrappedRequest);
	}

}
