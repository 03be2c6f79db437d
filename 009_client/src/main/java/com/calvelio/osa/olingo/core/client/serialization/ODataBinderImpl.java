package com.calvelio.osa.olingo.core.client.serialization;

import com.calvelio.osa.olingo.core.client.AbstractClient;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.data.ResWrap;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.commons.api.data.Entity;

/**
 * Olingo's binder, which uses the EDM only for EDM-enabled clients. Here an entity read without a
 * type name (e.g. from a delta payload) takes the type its context URL names in the client's EDM,
 * so that the OSA conversion knows which class to build.
 */
public class ODataBinderImpl extends org.apache.olingo.client.core.serialization.ODataBinderImpl {

	public ODataBinderImpl(ODataClient client) {
		super(client);
	}

	@Override
	public ClientEntity getODataEntity(ResWrap<Entity> resource) {
		Entity entity = resource.getPayload();
		if (entity.getType() == null && client instanceof AbstractClient
				&& ((AbstractClient) client).getEdmProvider() != null) {
			entity.setType(ODataJsonDeserializer.getEdmTypeName(resource.getContextURL(),
					((AbstractClient) client).getEdmProvider().getEdm()));
		}
		return super.getODataEntity(resource);
	}

}
