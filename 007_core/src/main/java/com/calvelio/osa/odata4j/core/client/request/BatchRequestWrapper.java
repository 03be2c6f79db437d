/*
 * Collects OData read, count, function and change-set requests and sends them together as one
 * multipart POST to the service's $batch endpoint through the odata4j client. Callers chain
 * addRequest calls, which append to a shared list, and then call execute. execute posts every
 * request added so far and turns each part of the reply into an ODataBatchResponse. Structural
 * objects go through the configured OData converter, collections and nested change-set replies are
 * rebuilt element by element, and Guid values become java.util.UUID. The list is never cleared, so
 * calling execute again resends the same requests.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.client.response.SuccessResponse;
import com.calvelio.osa.odata4j.core.client.response.ODataBatchResponse;
import com.calvelio.osa.odata4j.core.client.response.ODataChangeSetResponse;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.core4j.Enumerable;
import org.odata4j.consumer.ODataClient;
import org.odata4j.consumer.ODataClientBatchResponse;
import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.core.Guid;
import org.odata4j.core.OBatchSupport;
import org.odata4j.core.OEntityCollection;
import org.odata4j.core.OEnumObject;
import org.odata4j.core.OObject;
import org.odata4j.core.OSimpleObject;
import org.odata4j.core.OStructuralObject;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.FormatType;

public class BatchRequestWrapper {

	/**
	 * Passed whole to the client's batchRequest on every execute, in the order the requests were
	 * added.
	 */
	List<OBatchSupport> reqs = new ArrayList<OBatchSupport>();

	private final String rootUri;
	private final ODataClient oClient;
	@SuppressWarnings("rawtypes")
	private OData4jConfiguration oDataConfiguration;
	private boolean validateResponse;
	
	private static final String BATCH_ENDPOINT = "$batch";

	@SuppressWarnings("rawtypes")
	public BatchRequestWrapper(ODataClient client, String serviceRootUri, OData4jConfiguration oDataConfiguration) {
		rootUri = serviceRootUri;
		oClient = client;
		this.oDataConfiguration = oDataConfiguration;
		// Read once at construction, with false supplied as the fallback. The flag is then passed
		// to every structural-object conversion in this class.
		validateResponse = (boolean) oDataConfiguration.getDomainConfiguration().getConfigurationPropertyAsBoolean("validation.response.enabled", false);

	}

	/**
	 * Each overload only appends to reqs and returns this for chaining, so these five wrapper
	 * types are the only ones that can join the batch.
	 */
	public BatchRequestWrapper addRequest(GetEntityRequestWrapper<?> request) {
		reqs.add(request);
		return this;
	}

	public BatchRequestWrapper addRequest(GetEntitiesRequestWrapper<?> request) {
		reqs.add(request);
		return this;
	}

	public BatchRequestWrapper addRequest(FunctionRequestWrapper request) {
		reqs.add(request);
		return this;
	}
	
	public BatchRequestWrapper addRequest(GetCountRequestWrapper countRequest) {
		reqs.add(countRequest);
		return this;
	}

	public BatchRequestWrapper addRequest(ChangeSetRequestWrapper changeSetRequest) {
		reqs.add(changeSetRequest);
		return this;
	}

	public List<ODataBatchResponse> execute(ODataFormat format)
			throws ODataProducerException {
		FormatType formatType;
		// A null format falls back to the client's own format type; otherwise the format's type
		// string is parsed into an odata4j FormatType.
		if (format == null) {
			formatType = oClient.getFormatType();
		} else {
			formatType = FormatType.parse(format.getType());
		}

		ArrayList<ODataBatchResponse> result = new ArrayList<ODataBatchResponse>();
		// A fresh random boundary is made on each call and placed in the Content-Type header, so
		// the server can split the multipart body into its parts.
		String boundary = "batch_" + Guid.randomGuid().toString();
		Map<String, String> batchHeaders = createBatchHeaders(boundary);
		String url = rootUri + BATCH_ENDPOINT;
		ODataClientRequest batchReq =  new ODataClientRequest("POST",url, batchHeaders , null, null);
		List<ODataClientBatchResponse> batchRes = oClient.batchRequest(formatType, batchReq, reqs);
		
		// Each reply part is mapped by the runtime type of its entity. A part whose entity is null
		// or of any unlisted type adds nothing, so result can be shorter than reqs and its
		// positions need not match the added requests.
		for (ODataClientBatchResponse response : batchRes) {
			if (response.getEntity() != null) {
					if (response.getEntity() instanceof OStructuralObject) {
						result.add(ODataBatchResponse.create(oDataConfiguration
								.getOdataConverter().convertStructuralObject(
										(OStructuralObject) response.getEntity(), validateResponse)));
					} else if (response.getEntity() instanceof OEntityCollection) {
						result.add(ODataBatchResponse.create(convertEntityCollection((OEntityCollection<OObject>) response.getEntity())));
					} else if (response.getEntity() instanceof List<?>) {
						// A List entity holds the inner parts of a change-set reply, which convert
						// maps one by one.
						result.add(ODataBatchResponse.create(convert((List<ODataClientBatchResponse>) response.getEntity())));
					} else if (response.getEntity() instanceof Number) {
						result.add(ODataBatchResponse.create(response.getEntity()));
					} else if (response.getEntity() instanceof OSimpleObject<?>) {
						result.add(ODataBatchResponse.create(convertSimpleObject((OSimpleObject<?>) response.getEntity())));
					} else if (response.getEntity() instanceof Exception) {
						// Exceptions are stored as the response value rather than thrown, so the
						// loop still maps the parts after a failed one.
						result.add(ODataBatchResponse.create(response.getEntity()));
					} 
			}
		}
		return result;
	}

	public List<ODataBatchResponse> execute()
			throws ODataProducerException {
		return execute(null);
	}

	private Map<String, String> createBatchHeaders(String boundary) {
		Map<String, String> headers = new HashMap<String, String>();
		final String cType = "multipart/mixed" + "; boundary="
				+ boundary;
		headers.put("Content-Type", cType);
		return headers;
	}
	
	/**
	 * Structural entities go through the converter, simple values through convertSimpleObject, and
	 * the next link and count are copied only when present. Any enum element stops the loop and
	 * leaves the collection's entity list null rather than partly filled.
	 */
	private Object convertEntityCollection(
			OEntityCollection<OObject> oEntityCollection) {
		EntityCollection<Object> entityCollection = new EntityCollection<Object>();
		Enumerable<OObject> entities = oEntityCollection.getEntities();
		List<Object> result = new ArrayList<Object>();
		for (OObject entity : entities) {
			if (entity instanceof OStructuralObject) {
				result.add(oDataConfiguration.getOdataConverter().convertStructuralObject(
						(OStructuralObject) entity, validateResponse));
			} else if (entity instanceof OEnumObject) {
				result = null;
				break;
			} else {
				result.add(convertSimpleObject((OSimpleObject<?>) entity));
			}
		}
		entityCollection.setEntities(result);
		if (oEntityCollection.getNext() != null) {
			entityCollection.setNext(oEntityCollection.getNext());
		}
		if (oEntityCollection.getCount() != null) {
			entityCollection.setCount(oEntityCollection.getCount());
		}
		return entityCollection;
	}

	/**
	 * Inner parts are mapped in order. A null entity becomes a SuccessResponse; entities of any
	 * unlisted type, including exceptions, add nothing.
	 */
	private ODataChangeSetResponse convert(
			List<ODataClientBatchResponse> clientBatchResponses) {
		ODataChangeSetResponse response = new ODataChangeSetResponse();
		List<Object> result = new ArrayList<Object>();
		for (ODataClientBatchResponse clientBatchResponse : clientBatchResponses) {
			if (clientBatchResponse.getEntity() instanceof OStructuralObject) {
				result.add(oDataConfiguration.getOdataConverter().convertStructuralObject(
						(OStructuralObject) clientBatchResponse.getEntity(), validateResponse));
			} else if (clientBatchResponse.getEntity() == null) {
				result.add(new SuccessResponse());
			} else if (clientBatchResponse.getEntity() instanceof OEntityCollection) {
				result.add(convertEntityCollection((OEntityCollection<OObject>) clientBatchResponse.getEntity()));
			}  else if (clientBatchResponse.getEntity() instanceof Number) {
				result.add(clientBatchResponse.getEntity());
			} else if (clientBatchResponse.getEntity() instanceof OSimpleObject<?>) {
				result.add(convertSimpleObject((OSimpleObject<?>) clientBatchResponse.getEntity()));
			}
		}
		response.setResponses(result);
		return response;
	}
	
	/**
	 * A Guid value is turned into java.util.UUID through its string form; any other value is
	 * returned unchanged.
	 */
	protected Object convertSimpleObject(OSimpleObject<?> oObject) {
		if (oObject.getValue() instanceof Guid) {
			return UUID.fromString(oObject.getValue().toString());
		} else {
			return oObject.getValue();
		}
	}
}
