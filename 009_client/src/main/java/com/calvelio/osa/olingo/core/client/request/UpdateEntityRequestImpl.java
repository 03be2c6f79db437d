/*
 * Passes an entity update request to AbstractRequestImpl, typed so that the request and its
 * ODataEntityUpdateResponse both carry a ClientEntity; this class does not choose between PATCH
 * and PUT and takes the request as given.
 */
package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;

import org.apache.olingo.client.api.communication.request.cud.ODataEntityUpdateRequest;
import org.apache.olingo.client.api.communication.response.ODataEntityUpdateResponse;
import org.apache.olingo.client.api.domain.ClientEntity;

/**
 * Wraps Olingo's entity update request (PATCH or PUT, as its UpdateType says).
 */
public class UpdateEntityRequestImpl
		extends AbstractRequestImpl<ODataEntityUpdateRequest<ClientEntity>, ODataEntityUpdateResponse<ClientEntity>>
		implements UpdateEntityRequest {

	public UpdateEntityRequestImpl(ODataEntityUpdateRequest<ClientEntity> wrappedRequest) {
		super(wrappedRequest);
	}

}
