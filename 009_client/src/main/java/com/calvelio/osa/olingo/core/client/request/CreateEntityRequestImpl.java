package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.CreateEntityRequest;

import org.apache.olingo.client.api.communication.request.cud.ODataEntityCreateRequest;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.domain.ClientEntity;

/**
 * Wraps Olingo's entity create request (POST to an entity set); the response carries the created
 * entity.
 */
public class CreateEntityRequestImpl
		extends AbstractRequestImpl<ODataEntityCreateRequest<ClientEntity>, ODataEntityCreateResponse<ClientEntity>>
		implements CreateEntityRequest {

	public CreateEntityRequestImpl(ODataEntityCreateRequest<ClientEntity> wrappedRequest) {
		super(wrappedRequest);
	}

}
