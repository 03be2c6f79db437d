/*
 * Extends the odata4j create-entity request with a header map for this request alone. Inside a
 * ChangeSetRequestWrapper, these headers are merged over the batch headers for this part only.
 * setHeaders stores the given map itself rather than a copy.
 */
package com.calvelio.osa.odata4j.core.client.request;

import java.util.HashMap;
import java.util.Map;

import org.odata4j.consumer.ConsumerCreateEntityRequest;
import org.odata4j.consumer.ODataClient;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.internal.FeedCustomizationMapping;

public class CreateEntityRequestWrapper<T> extends
		ConsumerCreateEntityRequest<T> implements BatchSupport {

	private Map<String, String> headers = new HashMap<>();

	public CreateEntityRequestWrapper(ODataClient client, String serviceRootUri,
			EdmDataServices metadata, String entitySetName) {
		super(client, serviceRootUri, metadata, entitySetName);
	}

	public CreateEntityRequestWrapper(ODataClient client, String serviceRootUri,
			EdmDataServices metadata, String entitySetName,
			FeedCustomizationMapping fcm) {
		super(client, serviceRootUri, metadata, entitySetName, fcm);
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

}
