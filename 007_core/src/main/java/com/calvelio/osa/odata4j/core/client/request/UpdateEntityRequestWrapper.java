package com.calvelio.osa.odata4j.core.client.request;

import java.util.HashMap;
import java.util.Map;

import org.odata4j.consumer.ConsumerEntityModificationRequest;
import org.odata4j.consumer.ODataClient;
import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.internal.FeedCustomizationMapping;

/**
 * <p>
 * UpdateEntityRequestWrapper class.
 * </p>
 */
public class UpdateEntityRequestWrapper<T> extends ConsumerEntityModificationRequest<T> implements BatchSupport {



	/**
	 * Starts as an empty mutable map, so callers can add headers without calling setHeaders first.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * <p>Constructor for UpdateEntityRequestWrapper.</p>
	 *
	 * @param updateRoot a T object.
	 * @param client a {@link org.odata4j.consumer.ODataClient} object.
	 * @param serviceRootUri a {@link java.lang.String} object.
	 * @param metadata a {@link org.odata4j.edm.EdmDataServices} object.
	 * @param entitySetName a {@link java.lang.String} object.
	 * @param key a {@link org.odata4j.core.OEntityKey} object.
	 * @param etagOrDefaultEtag a {@link java.lang.String} object.
	 */
	public UpdateEntityRequestWrapper(T updateRoot, ODataClient client, String serviceRootUri, EdmDataServices metadata, String entitySetName, OEntityKey key, String etagOrDefaultEtag) {
		// Merge mode and feed customization mapping are left to whatever this parent constructor
		// chooses.
		super(updateRoot, client,serviceRootUri,metadata, entitySetName, key, etagOrDefaultEtag );
	}
	
	/**
	 * <p>Constructor for UpdateEntityRequestWrapper.</p>
	 *
	 * @param updateRoot a T object.
	 * @param client a {@link org.odata4j.consumer.ODataClient} object.
	 * @param serviceRootUri a {@link java.lang.String} object.
	 * @param metadata a {@link org.odata4j.edm.EdmDataServices} object.
	 * @param entitySetName a {@link java.lang.String} object.
	 * @param key a {@link org.odata4j.core.OEntityKey} object.
	 * @param etagOrDefaultEtag a {@link java.lang.String} object.
	 * @param isMergeRequest a {@link java.lang.Boolean} object.
	 */
	public UpdateEntityRequestWrapper(T updateRoot, ODataClient client, String serviceRootUri, EdmDataServices metadata, String entitySetName, OEntityKey key, String etagOrDefaultEtag,
			Boolean isMergeRequest) {
		//Boolean.TRUE - PATCH
		//Boolean.FALSE - PUT
		super(updateRoot, client,serviceRootUri,metadata, entitySetName, key, etagOrDefaultEtag, isMergeRequest, null);
	}

	/**
	 * <p>Constructor for UpdateEntityRequestWrapper.</p>
	 *
	 * @param updateRoot a T object.
	 * @param client a {@link org.odata4j.consumer.ODataClient} object.
	 * @param serviceRootUri a {@link java.lang.String} object.
	 * @param metadata a {@link org.odata4j.edm.EdmDataServices} object.
	 * @param entitySetName a {@link java.lang.String} object.
	 * @param key a {@link org.odata4j.core.OEntityKey} object.
	 * @param etagOrDefaultEtag a {@link java.lang.String} object.
	 * @param isMergeRequest a {@link java.lang.Boolean} object.
	 * @param fcMapping a {@link org.odata4j.internal.FeedCustomizationMapping} object.
	 */
	public UpdateEntityRequestWrapper(T updateRoot, ODataClient client, String serviceRootUri, EdmDataServices metadata, String entitySetName, OEntityKey key, String etagOrDefaultEtag,
			Boolean isMergeRequest, FeedCustomizationMapping fcMapping) {
		//Boolean.TRUE - PATCH
		//Boolean.FALSE - PUT
		super(updateRoot, client,serviceRootUri,metadata, entitySetName, key, etagOrDefaultEtag, isMergeRequest, fcMapping);
	}
	
	/**
	 * <p>getHeaders.</p>
	 *
	 * @return a {@link java.util.Map} object.
	 */
	@Override
	public Map<String, String> getHeaders() {
		// Returns the live map, not a copy, so entries the caller adds go with this request.
		return headers;
	}

	/**
	 * <p>setHeaders.</p>
	 *
	 * @param headers a {@link java.util.Map} object.
	 */
	public void setHeaders(Map<String, String> headers) {
		// Stores the given map by reference: later changes to it are seen here, and a null
		// argument is kept, so getHeaders can then return null.
		this.headers = headers;
	}

}
