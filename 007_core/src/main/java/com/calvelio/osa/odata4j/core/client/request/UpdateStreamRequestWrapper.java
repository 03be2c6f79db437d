package com.calvelio.osa.odata4j.core.client.request;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.odata4j.consumer.AbstractConsumerEntityPayloadRequest;
import org.odata4j.consumer.ODataClient;
import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.internal.EntitySegment;
import org.odata4j.internal.FeedCustomizationMapping;

/**
 * Replaces the media stream of an existing media link entity: one PUT of the raw stream to the
 * entity's $value. The Content-Type is the one the consumer's client carries.
 *
 * @param <T>
 */
public class UpdateStreamRequestWrapper<T> extends AbstractConsumerEntityPayloadRequest implements BatchSupport {

	private static final String VALUE_SEGMENT = "/$value";

	private final ODataClient client;
	private final EntitySegment segment;
	private final InputStream stream;
	private final String entityTag;
	private final Map<String, String> headers = new HashMap<>();

	/**
	 * updateRoot and fcMapping are accepted for the same shape as the other entity requests; a
	 * stream replacement sends no entity, so neither is used.
	 *
	 * @param entityTag sent as If-Match when not null, so the server can refuse a stale update
	 */
	public UpdateStreamRequestWrapper(T updateRoot,
	                                  ODataClient client,
	                                  String serviceRootUri,
	                                  EdmDataServices metadata,
	                                  String entitySetName,
	                                  OEntityKey key,
	                                  InputStream stream,
	                                  String entityTag,
	                                  FeedCustomizationMapping fcMapping) {
		super(entitySetName, serviceRootUri, metadata);
		this.client = client;
		this.segment = new EntitySegment(entitySetName, key);
		this.stream = stream;
		this.entityTag = entityTag;
	}

	/**
	 * The URI is serviceRootUri + "Set(key)/$value"; the consumer's service root ends with "/".
	 */
	public void execute() throws ODataProducerException {
		Map<String, String> requestHeaders = new HashMap<>(headers);
		// The client sends a payload as a raw stream only for requests that carry a Slug header.
		requestHeaders.put("Slug", "1");
		ODataClientRequest request = new ODataClientRequest("PUT", serviceRootUri + segment + VALUE_SEGMENT, requestHeaders, null, stream);
		if (entityTag != null) {
			request.header("If-Match", entityTag);
		}
		client.updateEntity(request);
	}

	/**
	 * The live map: entries added to it go with the PUT.
	 */
	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

}
