/*
 * Extends the odata4j delete request with an optional derived-type path segment and a header map
 * for this request alone. execute builds its own DELETE request from the entity segments, the
 * derived type and the If-Match value, then sends it through the client.
 */
package com.calvelio.osa.odata4j.core.client.request;

import java.util.HashMap;
import java.util.Map;

import org.core4j.Enumerable;
import org.odata4j.consumer.ConsumerDeleteEntityRequest;
import org.odata4j.consumer.ODataClient;
import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.internal.FeedCustomizationMapping;

public class DeleteEntityRequestWrapper extends ConsumerDeleteEntityRequest
		implements BatchSupport {

	private Map<String, String> headers = new HashMap<String, String>();
	private String derivedType;

	public DeleteEntityRequestWrapper(ODataClient client,
			String serviceRootUri, EdmDataServices metadata,
			String entitySetName, OEntityKey key, String ifMatch) {
		super(client, serviceRootUri, metadata, entitySetName, key, ifMatch);
	}

	public DeleteEntityRequestWrapper(ODataClient client,
			String serviceRootUri, EdmDataServices metadata,
			String entitySetName, OEntityKey key, String ifMatch,
			FeedCustomizationMapping fcMapping) {
		super(client, serviceRootUri, metadata, entitySetName, key, ifMatch,
				fcMapping);
	}

	/**
	 * Takes effect only if set before execute. The value is appended as one more segment: segments
	 * Orders(1) with NS.Special give the service root followed by Orders(1)/NS.Special.
	 */
	public DeleteEntityRequestWrapper derivedType(String derivedType) {
		this.derivedType = derivedType;
		return this;
	}

	@Override
	public Void execute() throws ODataProducerException {
		ODataClientRequest request = getDeleteRequest();
		getClient().deleteEntity(request);
		return null;
	}

	private ODataClientRequest getDeleteRequest() {

		String path = Enumerable.create(this.getSegments()).join("/");
		if (derivedType != null) {
			path += "/" + derivedType;
		}
		ODataClientRequest request = ODataClientRequest.delete(this.getServiceRootUri() + path);
		// The header is added only when ifMatch is not null; with no value the DELETE carries no
		// If-Match condition.
		if (ifMatch != null) {
			request = request.header("If-Match", ifMatch);
		}
		return request;

	}

	/**
	 * Read when the request is formatted inside a change set; execute does not add these headers
	 * to the DELETE it sends directly.
	 */
	@Override
	public Map<String, String> getHeaders() {
		return this.headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
}
