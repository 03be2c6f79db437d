package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.UpdateReferenceRequest;

import org.apache.olingo.client.api.communication.request.cud.ODataReferenceAddingRequest;
import org.apache.olingo.client.api.communication.response.ODataReferenceAddingResponse;

/**
 * Wraps Olingo's reference request that PUTs the reference of a single-valued navigation property.
 */
public class UpdateReferenceRequestImpl
		extends AbstractRequestImpl<ODataReferenceAddingRequest, ODataReferenceAddingResponse>
		implements UpdateReferenceRequest {

	public UpdateReferenceRequestImpl(ODataReferenceAddingRequest wrappedRequest) {
		super(wrappedRequest);
	}

}
