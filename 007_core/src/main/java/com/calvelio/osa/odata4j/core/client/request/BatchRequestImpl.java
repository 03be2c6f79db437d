/*
 * Queues sub-requests and sends them together as one multipart POST to the service's $batch
 * endpoint, then turns each part of the reply into a BatchResponse carrying the converted value,
 * status and headers. The addRequest overloads only append to one shared list, and execute passes
 * that whole list to ODataClient.batchRequest in the order it was filled. Each reply part is
 * routed by the runtime type of its entity. Structural and simple objects go through the
 * configured converter, collections through convertEntityCollection, and nested List results
 * (change sets) through convert.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.HttpHeaders;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.client.request.BatchRequest;
import com.calvelio.osa.odata.commons.core.client.request.BatchableRequest;
import com.calvelio.osa.odata.commons.core.client.request.ChangeSetRequest;
import com.calvelio.osa.odata.commons.core.client.request.CreateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.DeleteEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetCountRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntitiesRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetStreamRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationMediaRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.response.BatchResponse;
import com.calvelio.osa.odata.commons.core.client.response.BatchResponseImpl;
import com.calvelio.osa.odata.commons.core.client.response.ChangeSetResponse;
import com.calvelio.osa.odata.commons.core.client.response.ChangeSetResponseImpl;
import com.calvelio.osa.odata.commons.core.client.response.SuccessResponse;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.core4j.Enumerable;
import org.odata4j.consumer.ODataClient;
import org.odata4j.consumer.ODataClientBatchResponse;
import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.core.Guid;
import org.odata4j.core.OEntityCollection;
import org.odata4j.core.OEnumObject;
import org.odata4j.core.OObject;
import org.odata4j.core.OSimpleObject;
import org.odata4j.core.OStructuralObject;
import org.odata4j.format.FormatType;

/**
 * Batch Request implementation.
 */
public class BatchRequestImpl implements BatchRequest {

	/**
	 * Sub-requests in insertion order, which is the order handed to the client. Nothing clears
	 * this list after execute, so calling execute twice sends the same requests again.
	 */
	List<BatchableRequest> batchableRequests = new ArrayList<BatchableRequest>();

	/**
	 * Joined directly with "$batch", so a root of "/svc/" yields "/svc/$batch" while "/svc" would
	 * yield "/svc$batch".
	 */
	private final String rootUri;

	private final ODataClient oClient;

	private OData4jConfiguration oDataConfiguration;

	/**
	 * Read once in the constructor and passed to every convertStructuralObject call made for this
	 * batch.
	 */
	private boolean validateResponse;

	private static final String BATCH_ENDPOINT = "$batch";

	/**
	 * Instantiates a new batch request implementation.
	 *
	 * @param client the OData Client where to send the batch request (after adding sub-request)
	 * @param serviceRootUri the root uri
	 * @param oDataConfiguration the o data configuration
	 */
	public BatchRequestImpl(ODataClient client, String serviceRootUri, OData4jConfiguration oDataConfiguration) {
		rootUri = serviceRootUri;
		oClient = client;
		this.oDataConfiguration = oDataConfiguration;
		// The configuration must be non-null here; the flag defaults to false when the property is
		// absent.
		this.validateResponse = oDataConfiguration.getDomainConfiguration()
				.getConfigurationPropertyAsBoolean("validation.response.enabled", false);
	}

	/**
	 * Each addRequest overload appends without null or duplicate checks and returns this so calls
	 * can be chained.
	 */
	@Override
	public BatchRequest addRequest(CreateEntityRequest request) {
		batchableRequests.add(request);
		return this;
	}

	@Override
	public BatchRequest addRequest(UpdateEntityRequest request) {
		batchableRequests.add(request);
		return this;
	}

	@Override
	public BatchRequest addRequest(DeleteEntityRequest request) {
		batchableRequests.add(request);
		return this;
	}

	@Override
	public BatchRequest addRequest(GetEntityRequest<? extends AbstractEntity> request) {
		batchableRequests.add(request);
		return this;
	}

	@Override
	public BatchRequest addRequest(GetEntitiesRequest<? extends AbstractEntity> request) {
		batchableRequests.add(request);
		return this;
	}

	@Override
	public BatchRequest addRequest(OperationRequest request) {
		batchableRequests.add(request);
		return this;
	}

	@Override
	public BatchRequest addRequest(OperationMediaRequest<MediaStreamWrapper> request) {
		batchableRequests.add(request);
		return this;
	}

	@Override
	public BatchRequest addRequest(GetCountRequest request) {
		batchableRequests.add(request);
		return this;
	}

	/**
	 * A change set is queued as a single entry; its replies come back as one List entity and are
	 * turned into a ChangeSetResponse by convert.
	 */
	@Override
	public BatchRequest addRequest(ChangeSetRequest request) {
		batchableRequests.add(request);
		return this;
	}
	
	@Override
	public BatchRequest addRequest(GetStreamRequest<?> request) {
		batchableRequests.add(request);
		return this;
	}

	
	@Override
	public List<BatchResponse> execute(ODataFormat format) throws Exception {

		List<BatchResponse> result = new ArrayList<BatchResponse>();
		FormatType formatType;

		try {
			// With no explicit format, the client's own format type is used, so execute() inherits
			// whatever the client was set to.
			if (format == null) {
				formatType = oClient.getFormatType();
			} else {
				formatType = FormatType.parse(format.getType());
			}

			// A fresh random boundary per call keeps each batch's multipart delimiter distinct.
			String boundary = "batch_" + Guid.randomGuid().toString();
			Map<String, String> batchHeaders = createBatchHeaders(boundary);
			String url = rootUri + BATCH_ENDPOINT;
			// The POST carries only the Content-Type header; the queued sub-requests are passed
			// separately in the next call.
			ODataClientRequest batchReq = new ODataClientRequest("POST", url, batchHeaders, null, null);

			List<ODataClientBatchResponse> batchRes = oClient.batchRequest(formatType, batchReq, batchableRequests);

			// Parts whose entity is null, or of a type no branch matches, add nothing, so the
			// result can be shorter than the number of parts.
			for (ODataClientBatchResponse response : batchRes) {

				if (response.getEntity() != null) {
					// OStructuralObject is tested first, so an entity that is also a List or
					// another listed type takes this branch.
					if (response.getEntity() instanceof OStructuralObject) {
						result.add(BatchResponseImpl
								.create(oDataConfiguration.getOdataConverter()
										.convertStructuralObject((OStructuralObject) response.getEntity(), validateResponse), response.getStatus(),multivaluedMapToMap(response.getHeaders())));
					} else if (response.getEntity() instanceof OEntityCollection) {
						result.add(BatchResponseImpl.create(convertEntityCollection((OEntityCollection) response.getEntity()), response.getStatus(),multivaluedMapToMap(response.getHeaders())));
					} else if (response.getEntity() instanceof List) {
						result.add(BatchResponseImpl.create(convert((List) response.getEntity()), response.getStatus(),multivaluedMapToMap(response.getHeaders())));
					} else if (response.getEntity() instanceof Number) {
						result.add(BatchResponseImpl.create(response.getEntity(), response.getStatus(),multivaluedMapToMap(response.getHeaders())));
					} else if (response.getEntity() instanceof OSimpleObject) {
						result.add(BatchResponseImpl.create(oDataConfiguration.getOdataConverter().convertSimpleObject((OSimpleObject) response.getEntity()), response.getStatus(),multivaluedMapToMap(response.getHeaders())));
					} else if (response.getEntity() instanceof Exception) {
						result.add(BatchResponseImpl.create(response.getEntity(), response.getStatus(),multivaluedMapToMap(response.getHeaders())));
					} else if (response.getEntity() instanceof InputStream) {
						result.add(BatchResponseImpl.create(new MediaStreamWrapper((InputStream) response.getEntity(), null, 
								HttpHeaders.getFirstIgnoreCase(response.getHeaders(), "Content-Type"), 
								HttpHeaders.getFirstIgnoreCase(response.getHeaders(), "ETag")),
								response.getStatus(),multivaluedMapToMap(response.getHeaders())));
					}
					
				}
			}
			return result;
		} catch (AbstractException e) {
			throw e;
		} catch (Exception e) {
			throw new OsaRuntimeException(e);
		}
	}

	/**
	 * Delegates with a null format, which selects the client's format type.
	 */
	@Override
	public List<BatchResponse> execute() throws Exception {
		return execute(null);
	}

	/**
	 * A batch has no single underlying odata4j request, so null is returned.
	 */
	@Override
	public Object getWrappedRequest() {
		return null;
	}

	/**
	 * Distinguishes a top-level batch from the change sets that can be nested inside it.
	 */
	@Override
	public boolean isChangeSet() {
		return false;
	}

	/**
	 * Creates the batch headers.
	 *
	 * @param boundary the boundary
	 * @return the map
	 */
	private Map<String, String> createBatchHeaders(String boundary) {
		Map<String, String> headers = new HashMap<String, String>();
		// For example boundary "batch_X" gives "multipart/mixed; boundary=batch_X".
		String cType = "multipart/mixed; boundary=" + boundary;
		headers.put("Content-Type", cType);
		return headers;
	}

	/**
	 * Converts an odata4j entity collection into an {@link EntityCollection} of converted values.
	 *
	 * @param oEntityCollection the o entity collection
	 * @return the converted entity collection
	 */
	private Object convertEntityCollection(OEntityCollection<OObject> oEntityCollection) {

		EntityCollection<Object> entityCollection = new EntityCollection<Object>();
		Enumerable<OObject> entities = oEntityCollection.getEntities();

		List<Object> oDataTypes = new ArrayList<Object>();
		// Each item is converted in order; structural objects honour validateResponse, and any
		// other non-enum item is cast to OSimpleObject.
		for (OObject entity : entities) {
			if (entity instanceof OStructuralObject) {
				oDataTypes.add(oDataConfiguration.getOdataConverter()
						.convertStructuralObject((OStructuralObject) entity, validateResponse));
			} else if ((entity instanceof OEnumObject)) {
				// enum values are not converted; conversion stops at the first one
				break;
			} else {
				oDataTypes.add(oDataConfiguration.getOdataConverter().convertSimpleObject((OSimpleObject) entity));
			}
		}

		entityCollection.setEntities(oDataTypes);

		// Paging link and total count are copied only when the server supplied them, leaving the
		// collection's defaults otherwise.
		if (oEntityCollection.getNext() != null) {
			entityCollection.setNext(oEntityCollection.getNext());
		}
		if (oEntityCollection.getCount() != null) {
			// The count is narrowed to int with intValue.
			entityCollection.setCount(oEntityCollection.getCount().intValue());
		}

		return entityCollection;
	}

	
	
	/**
	 * Builds one BatchResponse per change set part, keeping each part's status and headers.
	 */
	private ChangeSetResponse convert(List<ODataClientBatchResponse> clientBatchResponses) {

		List<BatchResponse> changeSetResponseItems = new ArrayList<BatchResponse>();
		for (ODataClientBatchResponse clientBatchResponse : clientBatchResponses) {

			Object batchEntity = clientBatchResponse.getEntity();
			if (batchEntity instanceof OStructuralObject) {
				changeSetResponseItems.add(BatchResponseImpl.create(oDataConfiguration.getOdataConverter()
						.convertStructuralObject((OStructuralObject) batchEntity, validateResponse), clientBatchResponse.getStatus(),multivaluedMapToMap(clientBatchResponse.getHeaders())));
			} else if (batchEntity == null) {
				changeSetResponseItems.add(
						BatchResponseImpl.create(new SuccessResponse(), clientBatchResponse.getStatus(),multivaluedMapToMap(clientBatchResponse.getHeaders())));
			} else if (batchEntity instanceof OEntityCollection) {
				changeSetResponseItems.add(BatchResponseImpl
						.create(convertEntityCollection((OEntityCollection) batchEntity), clientBatchResponse.getStatus(),multivaluedMapToMap(clientBatchResponse.getHeaders())));
			} else if (batchEntity instanceof Number) {
				changeSetResponseItems.add((BatchResponseImpl.create(batchEntity, clientBatchResponse.getStatus(),multivaluedMapToMap(clientBatchResponse.getHeaders()))));

			} else if (batchEntity instanceof OSimpleObject) {
				changeSetResponseItems.add(BatchResponseImpl.create(
						oDataConfiguration.getOdataConverter().convertSimpleObject((OSimpleObject) batchEntity), clientBatchResponse.getStatus(),multivaluedMapToMap(clientBatchResponse.getHeaders())));
			} else if (batchEntity instanceof Exception) {
				// Error entities are stored as-is, so a failed operation appears as an Exception
				// value alongside its status. There is no InputStream branch here, so stream parts
				// inside a change set add no item.
				changeSetResponseItems
						.add(BatchResponseImpl.create(batchEntity, clientBatchResponse.getStatus(),multivaluedMapToMap(clientBatchResponse.getHeaders())));
			}
		}
		return new ChangeSetResponseImpl(changeSetResponseItems);
	}
	
	 /**
	 * Convert a Multivalued Map to a map of collections.
	 *
	 * @param multiBatchHeaders the multi batch headers
	 * @return a Multivalued Map to a map of collections
	 */
	private Map<String, Collection<String>> multivaluedMapToMap(MultivaluedMap<String, String> multiBatchHeaders) {
		 // A fresh map is returned even for null input, so callers never receive null headers.
		 Map<String, Collection<String>> batchHeaders =  new HashMap<String, Collection<String>>();
		 
		 if ( multiBatchHeaders != null ) {
			 for ( Map.Entry<String,List<String>> entry : multiBatchHeaders.entrySet() ) {
				 // Each key keeps the same List instance from the source map rather than a copy.
				 batchHeaders.put(entry.getKey(), entry.getValue());
			 }
		 }
		 
		 return batchHeaders;
	 }

}
