/*
 * Collects wrapped requests in the order they are added. On execute it builds one Olingo batch
 * against the service root, adding change set requests as Olingo changesets and every other
 * request as a single part, then reads the answer back item by item. toResponseItem turns each
 * part's Olingo response into an OSA value, which is wrapped with that part's status and headers.
 * The answers of a change set item are bundled under the status and headers of the whole batch.
 * The batch response is closed once it has been read, even when a conversion throws.
 */
package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.ODataType;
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
import com.calvelio.osa.odata.commons.core.client.response.ChangeSetResponseImpl;
import com.calvelio.osa.odata.commons.core.client.response.SuccessResponse;
import com.calvelio.osa.olingo.core.client.AbstractClient;
import com.calvelio.osa.olingo.core.client.utils.ClientEdmxUtil;
import com.calvelio.osa.olingo.core.client.utils.ClientInternalUtils;
import com.calvelio.osa.olingo.core.client.utils.ODataClientConverter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicStatusLine;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.request.ODataBatchableRequest;
import org.apache.olingo.client.api.communication.request.batch.BatchManager;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchRequest;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchResponseItem;
import org.apache.olingo.client.api.communication.request.batch.ODataChangeset;
import org.apache.olingo.client.api.communication.response.ODataBatchResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityUpdateResponse;
import org.apache.olingo.client.api.communication.response.ODataInvokeResponse;
import org.apache.olingo.client.api.communication.response.ODataResponse;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.commons.api.format.ContentType;

/**
 * Sends the added requests as one $batch call. Change sets become Olingo change sets; the root
 * headers (authorization, API key, host, ...) stay on the batch and are removed from the parts.
 * Each part's answer becomes a {@link BatchResponse}: entities and entity sets converted to OSA
 * objects, counts and primitive results as values, streams as {@link MediaStreamWrapper}, answers
 * without a body as {@link SuccessResponse}, failed parts as {@link ODataClientErrorException}. The
 * answers of a change set are bundled in one ChangeSetResponse.
 */
public class BatchRequestImpl implements BatchRequest {

	/**
	 * The order of this list becomes the order of the parts in the batch body. getWrappedRequest
	 * returns the list itself.
	 */
	private final List<BatchableRequest> requests = new ArrayList<>();

	private final AbstractClient client;

	private final String serviceRootUri;

	/**
	 * Turns entity answers back into OSA types; the consumer passes the same converter it uses for
	 * outgoing entities.
	 */
	private final ODataClientConverter converter;

	public BatchRequestImpl(AbstractClient client, String serviceRootUri, ODataClientConverter converter) {
		this.client = client;
		this.serviceRootUri = serviceRootUri;
		this.converter = converter;
	}

	/**
	 * Every addRequest overload only appends and returns this for chaining. Nothing is checked or
	 * sent until execute, and a change set takes one entry however many requests it holds.
	 */
	@Override
	public BatchRequest addRequest(CreateEntityRequest req) {
		requests.add(req);
		return this;
	}

	@Override
	public BatchRequest addRequest(UpdateEntityRequest req) {
		requests.add(req);
		return this;
	}

	@Override
	public BatchRequest addRequest(DeleteEntityRequest req) {
		requests.add(req);
		return this;
	}

	@Override
	public BatchRequest addRequest(GetEntityRequest<? extends AbstractEntity> req) {
		requests.add(req);
		return this;
	}

	@Override
	public BatchRequest addRequest(GetEntitiesRequest<? extends AbstractEntity> req) {
		requests.add(req);
		return this;
	}

	@Override
	public BatchRequest addRequest(OperationRequest req) {
		requests.add(req);
		return this;
	}

	@Override
	public BatchRequest addRequest(OperationMediaRequest<MediaStreamWrapper> req) {
		requests.add(req);
		return this;
	}

	@Override
	public BatchRequest addRequest(GetCountRequest req) {
		requests.add(req);
		return this;
	}

	@Override
	public BatchRequest addRequest(ChangeSetRequest req) {
		requests.add(req);
		return this;
	}

	@Override
	public BatchRequest addRequest(GetStreamRequest<?> req) {
		requests.add(req);
		return this;
	}

	@Override
	public List<BatchableRequest> getWrappedRequest() {
		return requests;
	}

	@Override
	public boolean isChangeSet() {
		return false;
	}

	@Override
	public List<BatchResponse> execute() throws Exception {
		return execute(null);
	}

	/**
	 * The format only steers the conversion of the answers; null means the client's format.
	 */
	@Override
	public List<BatchResponse> execute(ODataFormat format) throws Exception {
		// The format chosen here is used only when the answers are converted in toResponseItem.
		// For example, execute(null) on a client set to V4_JSON_MINIMAL converts with
		// V4_JSON_MINIMAL.
		ODataFormat oDataFormat = format == null ? client.getFormat() : format;
		// A fresh Olingo batch is built on every call, and the collected list is left unchanged.
		ODataBatchRequest batchRequest = client.getBatchRequestFactory().getBatchRequest(serviceRootUri);
		BatchManager manager = batchRequest.payloadManager();
		for (BatchableRequest request : requests) {
			// A change set is recognised by its flag and then cast to ChangeSetRequestImpl, so any
			// other ChangeSetRequest that reports true would fail here with ClassCastException.
			if (request.isChangeSet()) {
				ODataChangeset changeset = manager.addChangeset();
				for (BatchableRequest part : ((ChangeSetRequestImpl) request).getWrappedRequest()) {
					// Header removal is applied to each inner request rather than to the change
					// set wrapper, because only the inner requests wrap Olingo requests.
					ClientInternalUtils.removeBatchForbiddenHeaders(part);
					// The cast requires the wrapped Olingo request to be batchable; otherwise
					// ClassCastException stops execute before anything is sent.
					changeset.addRequest((ODataBatchableRequest) part.getWrappedRequest());
				}
			} else {
				ClientInternalUtils.removeBatchForbiddenHeaders(request);
				manager.addRequest((ODataBatchableRequest) request.getWrappedRequest());
			}
		}

		// Sends the batch and waits for its answer, so every part must already be in the manager
		// at this point.
		ODataBatchResponse batchResponse = manager.getResponse();
		List<BatchResponse> result = new ArrayList<>();
		// The try starts only once a response exists; if sending fails, there is nothing to close.
		try {
			Iterator<ODataBatchResponseItem> items = batchResponse.getBody();
			while (items.hasNext()) {
				ODataBatchResponseItem item = items.next();
				// Collects the responses of one item: a single part yields one response, and a
				// change set yields one per request it held.
				List<BatchResponse> responses = new ArrayList<>();
				while (item.hasNext()) {
					ODataResponse response = item.next();
					// Each part keeps its own status code and headers, for example 201 for a
					// created entity or 204 for a delete.
					responses.add(BatchResponseImpl.create(toResponseItem(response, oDataFormat),
							response.getStatusCode(), headers(response)));
				}
				if (item.isChangeset()) {
					// The bundle takes the batch response's status and headers, because the status
					// of each request in it is already inside the bundle.
					result.add(BatchResponseImpl.create(new ChangeSetResponseImpl(responses),
							batchResponse.getStatusCode(), headers(batchResponse)));
				} else {
					// Single parts are added flat, so the result holds one entry per item of the
					// batch answer, in the order the service sent them.
					result.addAll(responses);
				}
			}
		} finally {
			// Closing in finally releases the response even when converting a part throws.
			batchResponse.close();
		}
		return result;
	}

	private Object toResponseItem(ODataResponse response, ODataFormat oDataFormat) throws Exception {
		// A status of 400 or above becomes an exception object that is returned as the part's
		// value rather than thrown, so one failed part does not stop the others being read. The
		// error body is always parsed as JSON.
		if (response.getStatusCode() >= 400) {
			return new ODataClientErrorException(new BasicStatusLine(HttpVersion.HTTP_1_1, response.getStatusCode(),
					response.getStatusMessage()), client.getDeserializer(ContentType.JSON).toError(response.getRawResponse()));
		}
		Object body = null;
		// A 204 carries no body, so body stays null and the part ends as SuccessResponse; a DELETE
		// answered with 204 is an example.
		if (response.getStatusCode() != 204) {
			// Only these four response kinds expose a body; any other kind leaves body null and
			// also ends as SuccessResponse.
			if (response instanceof ODataRetrieveResponse) {
				body = ((ODataRetrieveResponse<?>) response).getBody();
			} else if (response instanceof ODataEntityCreateResponse) {
				body = ((ODataEntityCreateResponse<?>) response).getBody();
			} else if (response instanceof ODataEntityUpdateResponse) {
				body = ((ODataEntityUpdateResponse<?>) response).getBody();
			} else if (response instanceof ODataInvokeResponse) {
				body = ((ODataInvokeResponse<?>) response).getBody();
			}
		}

		Object item;
		// Entities and entity sets are checked first so that they are converted before the generic
		// fallbacks below.
		if (body instanceof ClientEntity) {
			item = toOsaEntity((ClientEntity) body, oDataFormat);
		} else if (body instanceof ClientEntitySet) {
			List<ODataType> entities = new ArrayList<>();
			for (ClientEntity clientEntity : ((ClientEntitySet) body).getEntities()) {
				entities.add(toOsaEntity(clientEntity, oDataFormat));
			}
			EntityCollection<ODataType> collection = new EntityCollection<>();
			collection.setEntities(entities);
			collection.setCount(((ClientEntitySet) body).getCount());
			// The count and next link are copied as the service sent them; the next link is what a
			// caller follows to fetch the following page.
			collection.setNext(((ClientEntitySet) body).getNext());
			item = collection;
		} else if (body instanceof ClientPrimitiveValue) {
			item = ((ClientPrimitiveValue) body).toValue();
		} else if (body instanceof ClientProperty && ((ClientProperty) body).hasPrimitiveValue()) {
			item = ((ClientProperty) body).getPrimitiveValue().toValue();
		} else if (body instanceof InputStream) {
			// The second argument is null; the content type and ETag come from this part's own
			// response.
			item = new MediaStreamWrapper((InputStream) body, null, response.getContentType(), response.getETag());
		} else if (body != null) {
			// Any other body is returned unconverted.
			item = body;
		} else {
			item = new SuccessResponse();
		}
		return item;
	}

	private ODataType toOsaEntity(ClientEntity clientEntity, ODataFormat oDataFormat) {
		// ClientEdmxUtil derives the qualified type name from the entity alone, and the converter
		// then builds the OSA object in the chosen format.
		return converter.fromOClientEntity(clientEntity, ClientEdmxUtil.getEntityEdmFQN(null, clientEntity, null),
				oDataFormat);
	}

	private static Map<String, Collection<String>> headers(ODataResponse response) {
		// Copies each header name together with all of its values; for example, Content-Type maps
		// to a collection holding "application/json".
		Map<String, Collection<String>> headers = new HashMap<>();
		for (String name : response.getHeaderNames()) {
			headers.put(name, response.getHeader(name));
		}
		return headers;
	}

}
