/*
 * Turns OSA inputs (entities, entity containers, URIs, streams and parameter maps) into Olingo
 * requests, using the request factories of one shared Client. Each request is wrapped in its
 * matching Impl class, which the caller then executes or adds to a batch. Entity payloads pass
 * through the converter first: creates pass true as the last converter flag and updates pass
 * false. Reference requests resolve against the service root held here. Within this class the
 * custom headers are only stored and returned.
 */
package com.calvelio.osa.olingo.core.client;

import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.client.EntityContainer;
import com.calvelio.osa.odata.commons.core.client.request.AddReferenceRequest;
import com.calvelio.osa.odata.commons.core.client.request.BatchRequest;
import com.calvelio.osa.odata.commons.core.client.request.ChangeSetRequest;
import com.calvelio.osa.odata.commons.core.client.request.CreateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.CreateStreamRequest;
import com.calvelio.osa.odata.commons.core.client.request.DeleteEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.DeleteReferenceRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetCountRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntitiesRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetReferenceRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetReferencesRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetStreamRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationMediaRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateReferenceRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateStreamRequest;
import com.calvelio.osa.olingo.core.client.request.AddReferenceRequestImpl;
import com.calvelio.osa.olingo.core.client.request.BatchRequestImpl;
import com.calvelio.osa.olingo.core.client.request.ChangeSetRequestImpl;
import com.calvelio.osa.olingo.core.client.request.CreateEntityRequestImpl;
import com.calvelio.osa.olingo.core.client.request.CreateStreamRequestImpl;
import com.calvelio.osa.olingo.core.client.request.DeleteEntityRequestImpl;
import com.calvelio.osa.olingo.core.client.request.DeleteReferenceRequestImpl;
import com.calvelio.osa.olingo.core.client.request.GetCountRequestImpl;
import com.calvelio.osa.olingo.core.client.request.GetEntitiesRequestImpl;
import com.calvelio.osa.olingo.core.client.request.GetEntityRequestImpl;
import com.calvelio.osa.olingo.core.client.request.GetStreamRequestImpl;
import com.calvelio.osa.olingo.core.client.request.OperationMediaRequestImpl;
import com.calvelio.osa.olingo.core.client.request.OperationRequestImpl;
import com.calvelio.osa.olingo.core.client.request.UpdateEntityRequestImpl;
import com.calvelio.osa.olingo.core.client.request.UpdateReferenceRequestImpl;
import com.calvelio.osa.olingo.core.client.request.UpdateStreamRequestImpl;
import com.calvelio.osa.olingo.core.client.utils.ODataClientConverter;
import com.calvelio.osa.olingo.core.config.ODataOlingoConfiguration;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.olingo.client.api.communication.request.cud.UpdateType;
import org.apache.olingo.client.api.communication.request.retrieve.ODataValueRequest;
import org.apache.olingo.client.api.data.ResWrap;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientInvokeResult;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpMethod;

/**
 * Consumer of one OData V4 service: builds the Olingo requests through its {@link Client} and
 * wraps them in the project's request types. Entities are converted with the configuration's
 * converter; the service root given to it resolves the ids of bound references.
 */
public class DefaultConsumer implements Consumer {

	/**
	 * Marker that getEntitiesRequest looks for in the URI's decoded query; for example
	 * "People?$deltatoken=abc" contains it.
	 */
	private static final String DELTA_TOKEN = "$deltatoken=";

	/**
	 * Source of every request factory and URI builder used here; getClient returns this same
	 * instance.
	 */
	private final Client client;

	/**
	 * Kept as a string. It is the start of every URI builder and the batch endpoint, and
	 * URI.create parses it again on each reference request, so a malformed value fails there with
	 * IllegalArgumentException.
	 */
	private final String serviceRootUri;

	/**
	 * Cast from the configuration's general converter, so a configuration holding any other
	 * converter type fails with ClassCastException when the consumer is built.
	 */
	private final ODataClientConverter converter;

	/**
	 * Never null, because setHeaders turns a null argument into a new empty map. A non-null map is
	 * stored as given rather than copied, so the caller's later changes show through.
	 */
	private Map<String, String> headers = new HashMap<>();

	/**
	 * The client comes from outside rather than being built here, so one client and its connection
	 * pool can back this consumer. The configuration is read only for the converter.
	 */
	public DefaultConsumer(String serviceRootUri, ODataOlingoConfiguration configuration, Client client) {
		this.serviceRootUri = serviceRootUri;
		this.client = client;
		this.converter = (ODataClientConverter) configuration.getOdataConverter();
	}

	@Override
	public AbstractClient getClient() {
		return client;
	}

	@Override
	public String getServiceRootUri() {
		return serviceRootUri;
	}

	/**
	 * A new builder on each call, starting at the service root.
	 */
	@Override
	public URIBuilder getURIBuilder() {
		return client.newURIBuilder(serviceRootUri);
	}

	@Override
	public Edm getEdm() {
		// Asks the client's provider on each call instead of caching the result, so the answer is
		// always whatever the provider returns at that moment.
		return client.getEdmProvider().getEdm();
	}

	@Override
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers == null ? new HashMap<>() : headers;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public BatchRequest batchRequest() {
		// Each batch gets the service root as its endpoint and the converter that turns its part
		// answers back into OSA objects; requests are added to it afterwards.
		return new BatchRequestImpl(client, serviceRootUri, converter);
	}

	@Override
	public ChangeSetRequest changeSetRequest() {
		// Holds no client state; it only collects requests until a batch sends them.
		return new ChangeSetRequestImpl();
	}

	@Override
	public <T extends ODataType> CreateEntityRequest createEntityRequest(URI entitySetURI, URI baseETagEntityURI,
			T entity) {
		// The base ETag URI goes to the converter along with the entity, and the last flag is true
		// here, whereas the update overloads pass false.
		ClientEntity clientEntity = converter.toOClientEntity(entity, baseETagEntityURI, null, true);
		return new CreateEntityRequestImpl(client.getCUDRequestFactory().getEntityCreateRequest(entitySetURI, clientEntity));
	}

	@Override
	public CreateEntityRequest createEntityRequest(URI entitySetURI, URI baseETagEntityURI,
			EntityContainer entityContainer) {
		// Same conversion as the typed overload, but it starts from an entity container instead of
		// a single entity.
		ClientEntity clientEntity = converter.toOClientEntity(entityContainer, baseETagEntityURI, null, true);
		return new CreateEntityRequestImpl(client.getCUDRequestFactory().getEntityCreateRequest(entitySetURI, clientEntity));
	}

	@Override
	public <T extends ODataType> UpdateEntityRequest updateEntityRequest(URI entityURI, URI baseETagEntityURI,
			UpdateType updateType, T entity) {
		// The converter flag is false for updates. updateType, either PATCH or REPLACE, goes to
		// Olingo unchanged and decides whether the update is sent as PATCH or PUT.
		ClientEntity clientEntity = converter.toOClientEntity(entity, baseETagEntityURI, null, false);
		return new UpdateEntityRequestImpl(
				client.getCUDRequestFactory().getEntityUpdateRequest(entityURI, updateType, clientEntity));
	}

	@Override
	public UpdateEntityRequest updateEntityRequest(URI entityURI, URI baseETagEntityURI, UpdateType updateType,
			EntityContainer entityContainer) {
		ClientEntity clientEntity = converter.toOClientEntity(entityContainer, baseETagEntityURI, null, false);
		return new UpdateEntityRequestImpl(
				client.getCUDRequestFactory().getEntityUpdateRequest(entityURI, updateType, clientEntity));
	}

	@Override
	public DeleteEntityRequest deleteEntityRequest(URI entityURI) {
		// A plain DELETE on the entity URI; deleteReferenceRequest makes the same factory call and
		// differs only in the URI it is given.
		return new DeleteEntityRequestImpl(client.getCUDRequestFactory().getDeleteRequest(entityURI));
	}

	@Override
	public <T extends AbstractEntity> GetEntityRequest<T> getEntityRequest(URI entityURI) {
		// Entity reads and single-reference reads both use Olingo's entity request, so both are
		// wrapped in GetEntityRequestImpl.
		return new GetEntityRequestImpl<>(client.getRetrieveRequestFactory().getEntityRequest(entityURI));
	}

	/**
	 * A URI carrying a delta token asks for the changes since that token, which Olingo reads
	 * with its delta request.
	 */
	@Override
	public <T extends AbstractEntity> GetEntitiesRequest<T> getEntitiesRequest(URI entitySetURI) {
		// The query is checked for null first, because a URI without a query returns null. For
		// example, "Orders?$deltatoken=42" takes the delta branch, while "Orders?$top=5" falls
		// through to the entity set request.
		if (entitySetURI.getQuery() != null && entitySetURI.getQuery().contains(DELTA_TOKEN)) {
			return new GetEntitiesRequestImpl<>(client.getRetrieveRequestFactory().getDeltaRequest(entitySetURI));
		}
		return new GetEntitiesRequestImpl<>(client.getRetrieveRequestFactory().getEntitySetRequest(entitySetURI));
	}

	@Override
	public <T extends AbstractEntity> GetReferencesRequest<EntityCollection<T>> getReferencesRequest(URI entityURI) {
		// Collection references reuse the entity set request, so the answer is read like an entity
		// collection.
		return new GetEntitiesRequestImpl<>(client.getRetrieveRequestFactory().getEntitySetRequest(entityURI));
	}

	/**
	 * A count is plain text, so the request asks for text/plain before any format-based Accept
	 * is applied.
	 */
	@Override
	public GetCountRequest getCountRequest(URI operationURI) {
		// A value request reads the raw body of the count URI; for example, "Orders/$count"
		// answers "42".
		ODataValueRequest request = client.getRetrieveRequestFactory().getValueRequest(operationURI);
		request.setAccept(ContentType.TEXT_PLAIN.toContentTypeString());
		return new GetCountRequestImpl(request);
	}

	/**
	 * GET invokes a function, whose parameters go into the URI; any other method sends them in
	 * the body of an action call.
	 */
	@Override
	public <T extends ClientInvokeResult, R> OperationRequest getOperationRequest(URI operationURI, Class<T> returnType,
			Map<String, ClientValue> parameters, ODataHttpMethod httpMethod) {
		// Maps the project's method to Olingo's by enum name. Each ODataHttpMethod constant
		// therefore needs a same-named HttpMethod constant, or valueOf throws
		// IllegalArgumentException; for example, POST maps to HttpMethod.POST.
		return new OperationRequestImpl<>(client.getInvokeRequestFactory()
				.getInvokeRequest(HttpMethod.valueOf(httpMethod.name()), operationURI, returnType, parameters));
	}

	@Override
	public <T> GetStreamRequest<T> getStreamRequest(URI streamURI) {
		// The media request yields the raw stream. getOperationMediaRequest makes the same factory
		// call for operations that return media.
		return new GetStreamRequestImpl<>(client.getRetrieveRequestFactory().getMediaRequest(streamURI));
	}

	@Override
	public <T> CreateStreamRequest<T> createStreamRequest(URI streamURI, InputStream input) {
		// The input stream is handed to Olingo as the request body; this method neither reads nor
		// closes it.
		return new CreateStreamRequestImpl<>(client.getCUDRequestFactory().getMediaEntityCreateRequest(streamURI, input));
	}

	@Override
	public <T> UpdateStreamRequest<T> updateStreamRequest(URI streamURI, InputStream input) {
		// Same handling as createStreamRequest, but Olingo's media update request is used on an
		// existing stream URI.
		return new UpdateStreamRequestImpl<>(client.getCUDRequestFactory().getMediaEntityUpdateRequest(streamURI, input));
	}

	@Override
	public OperationMediaRequest<MediaStreamWrapper> getOperationMediaRequest(URI operationURI) {
		return new OperationMediaRequestImpl(client.getRetrieveRequestFactory().getMediaRequest(operationURI));
	}

	/**
	 * POSTs the referenced entity's URI (the payload of the wrapper) to the $ref of a collection
	 * navigation property.
	 */
	@Override
	public AddReferenceRequest createReferenceRequest(URI entitySetURI, String navProp, ResWrap<URI> reference) {
		// The service root is parsed on each call and passed along with the target URI. Only the
		// payload of the wrapper, the referenced entity's URI, is read from it.
		return new AddReferenceRequestImpl(client.getCUDRequestFactory()
				.getReferenceAddingRequest(URI.create(serviceRootUri), entitySetURI, reference.getPayload()));
	}

	@Override
	public <T extends AbstractEntity> GetReferenceRequest<T> getReferenceRequest(URI referenceURI) {
		return new GetEntityRequestImpl<>(client.getRetrieveRequestFactory().getEntityRequest(referenceURI));
	}

	/**
	 * PUTs the reference to the $ref of a single-valued navigation property.
	 */
	@Override
	public UpdateReferenceRequest updateReferenceRequest(URI entityURI, String navProp, ResWrap<URI> reference) {
		// Takes the same inputs as createReferenceRequest, but Olingo's single-change request
		// replaces the one reference instead of adding to a collection.
		return new UpdateReferenceRequestImpl(client.getCUDRequestFactory()
				.getReferenceSingleChangeRequest(URI.create(serviceRootUri), entityURI, reference.getPayload()));
	}

	@Override
	public DeleteReferenceRequest deleteReferenceRequest(URI referenceURI) {
		// Makes the same DELETE factory call as deleteEntityRequest; only the URI given differs.
		return new DeleteReferenceRequestImpl(client.getCUDRequestFactory().getDeleteRequest(referenceURI));
	}

}
