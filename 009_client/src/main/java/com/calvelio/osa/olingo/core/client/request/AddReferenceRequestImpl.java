package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.AddReferenceRequest;

import org.apache.olingo.client.api.communication.request.cud.ODataReferenceAddingRequest;
import org.apache.olingo.client.api.communication.response.ODataReferenceAddingResponse;

/**
 * Wraps Olingo's reference request that POSTs a reference to a collection navigation property's
 * $ref.
 */
public class AddReferenceRequestImpl
		extends AbstractRequestImpl<ODataReferenceAddingRequest, ODataReferenceAddingResponse>
		implements AddReferenceRequest {

	public AddReferenceRequestImpl(ODataReferenceAddingRequest wrappedRequest) {
		super(wrappedRequest);
	}

}
