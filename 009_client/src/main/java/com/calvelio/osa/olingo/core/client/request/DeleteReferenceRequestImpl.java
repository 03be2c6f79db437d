/*
 * Uses the same generic arguments as DeleteEntityRequestImpl, so both carry an ODataDeleteRequest
 * with an ODataDeleteResponse; only the implemented DeleteReferenceRequest interface tells a $ref
 * delete apart from an entity delete.
 */
package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.DeleteReferenceRequest;

import org.apache.olingo.client.api.communication.request.cud.ODataDeleteRequest;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;

/**
 * Wraps Olingo's delete request sent to a navigation property's $ref.
 */
public class DeleteReferenceRequestImpl
		extends AbstractRequestImpl<ODataDeleteRequest, ODataDeleteResponse>
		implements DeleteReferenceRequest {

	public DeleteReferenceRequestImpl(ODataDeleteRequest wrappedRequest) {
		super(wrappedRequest);
	}

}
