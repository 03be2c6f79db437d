/*
 * Adds no behaviour of its own: the constructor hands the Olingo delete request to
 * AbstractRequestImpl, whose type arguments fix the request as ODataDeleteRequest and its response
 * as ODataDeleteResponse.
 */
package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.DeleteEntityRequest;

import org.apache.olingo.client.api.communication.request.cud.ODataDeleteRequest;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;

/**
 * Wraps Olingo's delete request for an entity or its media stream.
 */
public class DeleteEntityRequestImpl
		extends AbstractRequestImpl<ODataDeleteRequest, ODataDeleteResponse>
		implements DeleteEntityRequest {

	public DeleteEntityRequestImpl(ODataDeleteRequest wrappedRequest) {
		super(wrappedRequest);
	}

}
