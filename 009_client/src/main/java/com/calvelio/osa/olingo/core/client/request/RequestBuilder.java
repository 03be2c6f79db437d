/*
 * Builds Olingo client requests for entity, stream, count, operation and reference calls from a
 * thread-bound QueryBuilder and a map of operation parameters. Each public method takes a Consumer
 * from the factory, keyed by the query's custom headers, and builds the resource path. Most of
 * them then copy the query options through populateURIBuilder. Each also tags the consumer's
 * client with a fresh message id and, for most calls, a response type name. After the consumer
 * creates the request, setHeaders applies format-based Accept and Content-Type defaults plus the
 * custom headers.
 */
package com.calvelio.osa.olingo.core.client.request;

import com.google.common.collect.Lists;
import com.calvelio.osa.commons.exceptions.NotSupportedException;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.client.EntityContainer;
import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.client.request.AddReferenceRequest;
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
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.olingo.core.client.Consumer;
import com.calvelio.osa.olingo.core.client.ConsumerFactory;
import com.calvelio.osa.olingo.core.utils.InternalUtils;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.apache.olingo.client.api.communication.request.ODataRequest;
import org.apache.olingo.client.api.communication.request.cud.UpdateType;
import org.apache.olingo.client.api.communication.request.invoke.ClientNoContent;
import org.apache.olingo.client.api.data.ResWrap;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientInvokeResult;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.client.core.communication.request.AbstractODataRequest;
import org.apache.olingo.client.core.communication.request.invoke.AbstractODataInvokeRequest;
import org.apache.olingo.client.core.domain.ClientPrimitiveValueImpl;
import org.apache.olingo.client.core.uri.ParameterAlias;
import org.apache.olingo.client.core.uri.URIUtils;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.core.Encoder;

/**
 * Holds per-thread query state, so every builder method reads the QueryBuilder and parameters
 * bound to the calling thread rather than plain instance fields.
 */
public class RequestBuilder {
	
	/**
	 * Operation parameters in insertion order, consumed by getOperationParameters. The constructor
	 * binds a LinkedHashMap only for the constructing thread, so addParameter and the operation
	 * builders must run on that thread.
	 */
	private ThreadLocal<Map<String,ClientValue>> parameters = new ThreadLocal<>();
	/**
	 * Source of filter, paging, expand, select, custom headers and media type for every request.
	 * Like parameters, it is set only on the thread that runs the constructor.
	 */
	private ThreadLocal<QueryBuilder> queryBuilder = new ThreadLocal<>();
	/**
	 * Shared by all builder instances in the JVM, so message ids are unique across threads and
	 * instances for the process lifetime.
	 */
	private final static AtomicInteger ID = new AtomicInteger();
	/**
	 * Name of the query option that carries a delta token on entity-set and count requests.
	 */
	private static final String DELTATOKEN = "deltatoken";
	
	/**
	 * Binds the given QueryBuilder and an empty ordered parameter map to the current thread;
	 * clean() removes both again.
	 */
	public RequestBuilder(QueryBuilder queryBuilder){
		this.queryBuilder.set(queryBuilder);
		this.parameters.set(new LinkedHashMap<String,ClientValue>());
	}
	
	public QueryBuilder getQueryBuilder(){
		return queryBuilder.get();
	}
		
	/**
	 * Adding a name twice replaces the earlier value and keeps its original position in the
	 * LinkedHashMap.
	 */
	public void addParameter(String name,ClientValue value){
		parameters.get().put(name, value);
	}
	
	/**
	 * POST target is the entity-set URI, with the query options applied. The response type name
	 * comes from the entity's class, so the client can map the created entity back.
	 */
	public CreateEntityRequest createEntityRequest(ConsumerFactory consumerFactory,String entitySetName,
			AbstractEntity entity){
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());	
		URIBuilder baseUriBuilder = consumer.getURIBuilder();
		URIBuilder uriBuilder = consumer.getURIBuilder().appendEntitySetSegment(entitySetName);
		populateURIBuilder(uriBuilder);
		CreateEntityRequest request = null;
		// The message id and response type are placed on the consumer's client before the request
		// is created and its headers are set.
		consumer.getClient().setMessageId(nextId());
		consumer.getClient().setResponseTypeFQName(Utils.getODataTypeName(entity.getClass()));
		request = consumer.createEntityRequest(uriBuilder.build(),baseUriBuilder.build(),entity);
		// setHeaders only fills Accept and Content-Type when neither the request nor the custom
		// headers already carry them.
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		return request;
	}
		
	/**
	 * Same flow as the entity overload, but the payload is the container and the response type
	 * name is taken from the wrapped entity's class.
	 */
	public CreateEntityRequest createEntityRequest(ConsumerFactory consumerFactory, String entitySetName, EntityContainer entityContainer) {
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());
		URIBuilder baseUriBuilder = consumer.getURIBuilder();
		URIBuilder uriBuilder = consumer.getURIBuilder().appendEntitySetSegment(entitySetName);
		populateURIBuilder(uriBuilder);
		CreateEntityRequest request = null;
		consumer.getClient().setMessageId(nextId());
		consumer.getClient().setResponseTypeFQName(Utils.getODataTypeName(entityContainer.getEntity().getClass()));
		request = consumer.createEntityRequest(uriBuilder.build(), baseUriBuilder.build(), entityContainer);
		setHeaders(consumer.getClient().getFormat(), (ODataRequest) request.getWrappedRequest());
		return request;
	}
	
	/**
	 * Targets Set(key), where the key is encoded by Utils.encodeId. The entity must be an
	 * AbstractEntity, because the cast used to read its id fails otherwise.
	 */
	public <T extends ODataType> UpdateEntityRequest updateEntityRequest(ConsumerFactory consumerFactory, String entitySetName,
			UpdateType updateType, T entity) {
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());
		URIBuilder baseUriBuilder = consumer.getURIBuilder();
		URIBuilder uriBuilder = consumer.getURIBuilder().appendEntitySetSegment(entitySetName).appendKeySegment(Utils.encodeId(((AbstractEntity) entity).getId()));
		String derivedEntitySetName = Utils.getLinkedEntitySetName(entity.getClass());
		// When the entity class links to a different set than the one addressed, a type-cast
		// segment with the class's OData type name is added. For example, an entity whose class
		// links to Employees but is updated through People yields People(key) followed by a cast
		// to the entity's type name.
		if(!derivedEntitySetName.equals(entitySetName)){
			uriBuilder.appendDerivedEntityTypeSegment(Utils.getODataTypeName(entity.getClass()));
		}
		populateURIBuilder(uriBuilder);
		UpdateEntityRequest request = null;
		consumer.getClient().setMessageId(nextId());
		consumer.getClient().setResponseTypeFQName(Utils.getODataTypeName(entity.getClass()));
		request = consumer.updateEntityRequest(uriBuilder.build(), baseUriBuilder.build(), updateType, entity);
		setHeaders(consumer.getClient().getFormat(), (ODataRequest) request.getWrappedRequest());
		return request;
	}
	
	/**
	 * Container variant of the update. It derives the key and the cast check from the wrapped
	 * entity, and it sets no response type name on the client.
	 */
	public UpdateEntityRequest updateEntityRequest(ConsumerFactory consumerFactory, String entitySetName,
			UpdateType updateType, EntityContainer entityContainer) {
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());
		URIBuilder baseUriBuilder = consumer.getURIBuilder();
		URIBuilder uriBuilder = consumer.getURIBuilder().appendEntitySetSegment(entitySetName)
				.appendKeySegment(Utils.encodeId(entityContainer.getEntity().getId()));
		String derivedEntitySetName = Utils.getLinkedEntitySetName(entityContainer.getEntity().getClass());
		if (!derivedEntitySetName.equals(entitySetName)) {
			uriBuilder.appendDerivedEntityTypeSegment(Utils.getODataTypeName(entityContainer.getEntity().getClass()));
		}
		populateURIBuilder(uriBuilder);
		UpdateEntityRequest request = null;
		consumer.getClient().setMessageId(nextId());
		request = consumer.updateEntityRequest(uriBuilder.build(), baseUriBuilder.build(), updateType, entityContainer);
		setHeaders(consumer.getClient().getFormat(), (ODataRequest) request.getWrappedRequest());
		return request;
	}
		
	/**
	 * requestedType adds a cast segment after the key. isMedia appends the value segment, so the
	 * delete targets the media stream rather than the entity.
	 */
	public DeleteEntityRequest deleteEntityRequest(ConsumerFactory consumerFactory,String entitySetName,String id,
			String requestedType,boolean isMedia){
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());
		URIBuilder uriBuilder = consumer.getURIBuilder().appendEntitySetSegment(entitySetName).appendKeySegment(Utils.encodeId(id));	
		if (requestedType != null){
			uriBuilder = uriBuilder.appendDerivedEntityTypeSegment(requestedType);
		}
		if (isMedia){
			uriBuilder.appendValueSegment();
		}
		populateURIBuilder(uriBuilder);
		DeleteEntityRequest request = null;
		consumer.getClient().setMessageId(nextId());
		request = consumer.deleteEntityRequest(uriBuilder.build());
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		return request;
	}
	
	/**
	 * The optional cast is appended after the key. The response type name comes from reference,
	 * not from cast, so the client maps the payload to that class.
	 */
	public <T extends AbstractEntity> GetEntityRequest<T> getEntityRequest(ConsumerFactory consumerFactory,
			String entitySetName,String cast,String id,Class<AbstractEntity> reference){
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());
		URIBuilder uriBuilder = consumer.getURIBuilder().appendEntitySetSegment(entitySetName).appendKeySegment(Utils.encodeId(id));		
		if (cast != null){
			uriBuilder = uriBuilder.appendDerivedEntityTypeSegment(cast);
		}	
		populateURIBuilder(uriBuilder);
		consumer.getClient().setMessageId(nextId());
		consumer.getClient().setResponseTypeFQName(Utils.getODataTypeName(reference));
		URI uri = uriBuilder.build();	
		GetEntityRequest<T> request = null;
		request = consumer.getEntityRequest(uri);
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		return request;
	}
	
	/**
	 * Always targets the media value of Set(key). The Accept header is overridden afterwards when
	 * the query names a media type, because setHeaders would otherwise leave the format-based
	 * Accept.
	 */
	public <T> GetStreamRequest<T> getStreamRequest(ConsumerFactory consumerFactory,
			String entitySetName,String id){
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());
		URIBuilder uriBuilder = consumer.getURIBuilder().appendEntitySetSegment(entitySetName).
								  appendKeySegment(Utils.encodeId(id)).appendValueSegment();	
		populateURIBuilder(uriBuilder);
		consumer.getClient().setMessageId(nextId());
		URI uri = uriBuilder.build();	
		GetStreamRequest<T> request = null;
		request = consumer.getStreamRequest(uri);
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		// Runs after setHeaders, so the query's media type replaces any Accept value set by the
		// format default.
		if (queryBuilder.get().getMediaType() != null){
			AbstractODataRequest wrappedRequest = (AbstractODataRequest)request.getWrappedRequest();
			wrappedRequest.setAccept(queryBuilder.get().getMediaType());
		}
		return request;
	}
	
	/**
	 * The URI builder comes from a consumer obtained without custom headers, while the request
	 * itself is created by the header-aware consumer. httpMethod is not used in this method.
	 */
	public <T extends AbstractEntity> GetEntitiesRequest<T> getEntitiesRequest(ConsumerFactory consumerFactory,
			String entitySetName,String requestedType,ODataHttpMethod httpMethod,Class<AbstractEntity> reference,String deltaToken){
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());
		URIBuilder uriBuilder = consumerFactory.getConsumer().getURIBuilder().appendEntitySetSegment(entitySetName);	
		if (requestedType != null){
			uriBuilder = uriBuilder.appendDerivedEntityTypeSegment(requestedType);
		}
		populateURIBuilder(uriBuilder);
		// The delta token is added after the regular query options. The boolean passed to
		// addQueryOption is Olingo's flag that controls whether the option name gets the
		// system-option prefix.
		if (deltaToken != null) {
			uriBuilder.addQueryOption(DELTATOKEN, deltaToken, true);
		}
		URI uri = uriBuilder.build();	
		GetEntitiesRequest<T> request = null;
		consumer.getClient().setMessageId(nextId());
		consumer.getClient().setResponseTypeFQName(Utils.getODataTypeName(reference));
		request = consumer.getEntitiesRequest(uri);
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		return request;
	}
	
	/**
	 * Builds Set, then an optional cast, then the count segment, and then the query options. For
	 * example, with requestedType T and filter F the path ends in T followed by the count segment,
	 * with the filter F as a query option.
	 */
	public GetCountRequest getCountRequest(ConsumerFactory consumerFactory, String entitySetName, String requestedType,
			String deltaToken) {
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());
		URIBuilder uriBuilder = consumer.getURIBuilder().appendEntitySetSegment(entitySetName);
		if (requestedType != null) {
			uriBuilder = uriBuilder.appendDerivedEntityTypeSegment(requestedType);
		}
		// The count segment must follow any cast, so that the count applies to the cast
		// collection.
		uriBuilder = uriBuilder.appendCountSegment();
		populateURIBuilder(uriBuilder);
		if (deltaToken != null) {
			uriBuilder.addQueryOption(DELTATOKEN, deltaToken, true);
		}
		consumer.getClient().setMessageId(nextId());
		GetCountRequest request = consumer.getCountRequest(uriBuilder.build());
		setHeaders(consumer.getClient().getFormat(), (ODataRequest) request.getWrappedRequest());
		return request;
	}
	
	/**
	 * Functions get an operation-call segment and actions an action-call segment. An InputStream
	 * return type adds a value segment so the raw value is requested. Parameters go into the body
	 * or into URI aliases depending on httpMethod.
	 */
	public OperationRequest getOperationRequest(ConsumerFactory consumerFactory, String requestTypeFqn, String operationName,
			ODataHttpMethod httpMethod, Class<?> returnType, boolean isFunction, boolean isCollection) {
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());
		URIBuilder uriBuilder = consumer.getURIBuilder();
		if (isFunction) {
			uriBuilder.appendOperationCallSegment(operationName);
		} else {
			uriBuilder.appendActionCallSegment(operationName);
		}
		if (returnType != null) {
			// Only stream return types add the value segment; entity, primitive and void results
			// use the plain operation URI.
			if (InputStream.class.isAssignableFrom(returnType)) {
				uriBuilder.appendValueSegment();
			}
		}
		populateURIBuilder(uriBuilder);
		OperationRequest request = null;
		consumer.getClient().setMessageId(nextId());
		// The request type name is set only for operations; the response type name is derived from
		// returnType by InternalUtils.
		consumer.getClient().setRequestTypeFQName(requestTypeFqn);
		consumer.getClient().setResponseTypeFQName(InternalUtils.getTypeEdmFQName(returnType));
		// For GET this call also adds alias values to uriBuilder, so it has to run before
		// uriBuilder.build() on the next line.
		Map<String, ClientValue> operationParameters = getOperationParameters(uriBuilder, httpMethod);
		request = consumer.getOperationRequest(uriBuilder.build(), getOperationType(returnType, isCollection), operationParameters,
				httpMethod);
		setHeaders(consumer.getClient().getFormat(), (ODataRequest) request.getWrappedRequest());
		// Same media-type Accept override as for streams, applied after the defaults from
		// setHeaders.
		if (queryBuilder.get().getMediaType() != null) {
			AbstractODataRequest wrappedRequest = (AbstractODataRequest) request.getWrappedRequest();
			wrappedRequest.setAccept(queryBuilder.get().getMediaType());
		}
		return request;
	}

	/**
	 * Picks the Olingo result class used to parse the operation response from the declared return
	 * type and the collection flag.
	 */
	private Class<? extends ClientInvokeResult> getOperationType(Class<?> returnType, boolean isCollection){
		Class<? extends ClientInvokeResult> operationType;      
        // In the collection branch returnType must be non-null, because Class.isAssignableFrom
        // throws NullPointerException on a null argument. ODataType element types give an entity
        // set and anything else gives a property.
        if (isCollection){
       	 if (ODataType.class.isAssignableFrom(returnType)){
       		 operationType = ClientEntitySet.class;
       	 } else {
       		 operationType = ClientProperty.class;
       	 }
        } else {
       	 // A null or ClientNoContent return type means no body, so ClientNoContent is used. Any
       	 // other ODataType gives ClientEntity, and other types are parsed as a property.
       	 if (returnType != null && !ClientNoContent.class.isAssignableFrom(returnType)){
       		 if (ODataType.class.isAssignableFrom(returnType)){
       			operationType = ClientEntity.class; 
       		 }else {
       			operationType = ClientProperty.class;
       		 }
       	 } else {
       		 operationType = ClientNoContent.class;
       	 }
        }
        return operationType;
	}
	
	/**
	 * Always treated as a function call with GET semantics: the parameters become URI aliases and
	 * are folded into the invoke URI together with the value segment.
	 */
	public OperationMediaRequest<MediaStreamWrapper> getOperationMediaRequest(ConsumerFactory consumerFactory,String operationName){
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());
		URIBuilder uriBuilder = consumer.getURIBuilder().appendOperationCallSegment(operationName).appendValueSegment();	
		populateURIBuilder(uriBuilder);
		consumer.getClient().setMessageId(nextId());
		// With GET, the inline values are added to uriBuilder and the returned map holds only
		// alias references. buildFunctionInvokeURI then writes those references into the function
		// segment.
		Map<String,ClientValue> operationParameters = getOperationParameters(uriBuilder,ODataHttpMethod.GET);
		URI uri = URIUtils.buildFunctionInvokeURI(uriBuilder.build(),operationParameters);
		OperationMediaRequest<MediaStreamWrapper> request = consumer.getOperationMediaRequest(uri);
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		if (queryBuilder.get().getMediaType() != null){
			AbstractODataRequest wrappedRequest = (AbstractODataRequest)request.getWrappedRequest();
			wrappedRequest.setAccept(queryBuilder.get().getMediaType());
		}
		return request;
	}
	
	/**
	 * Decides where operation parameters travel. The map returned here is what the consumer sends
	 * with the operation, while GET values are moved into the URI.
	 */
	private Map<String, ClientValue> getOperationParameters(URIBuilder uriBuilder, ODataHttpMethod httpMethod) {
		Map<String, ClientValue> operationParameters;
		switch (httpMethod) {
		// POST sends the thread's parameter map unchanged as the request body.
		case POST:
			operationParameters  = parameters.get();
			break;
		// GET cannot carry a body, so each value is serialized and added as a parameter alias on
		// the URI. The returned map then replaces each value with a reference to its alias.
		case GET:
			 InlineAliasParameters inlineAliasParameters = serializeFunctionParameters(parameters.get());			
			for (Map.Entry<String, String> entry : inlineAliasParameters.getInlineParameters().entrySet()) {
				uriBuilder.addParameterAlias((String) entry.getKey(), entry.getValue());
			}
			operationParameters = inlineAliasParameters.getAliasParameters();
			break;

		// Other methods pass the raw parameters through, the same as POST.
		default:
			 operationParameters = parameters.get();
			break;
		}
		return operationParameters;
	}
	
	/**
	 * Without an id the stream is posted to the entity set, which creates a new media entity. With
	 * an id, the POST targets Set(key) with no value segment.
	 */
	public <T> CreateStreamRequest<T> createStreamRequest(ConsumerFactory consumerFactory,String entitySetName,
			String id,InputStream media,Class<AbstractEntity> reference){
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());	
		URIBuilder uriBuilder = consumer.getURIBuilder().appendEntitySetSegment(entitySetName);	
		if (id != null){
			uriBuilder.appendKeySegment(Utils.encodeId(id));
		}
		populateURIBuilder(uriBuilder);
		consumer.getClient().setMessageId(nextId());
		consumer.getClient().setResponseTypeFQName(Utils.getODataTypeName(reference));
		CreateStreamRequest<T> request = null;
		// After creation the Accept value is cleared, so the Accept step in setHeaders, which acts
		// only when no Accept header is present, can apply the format default.
		request = consumer.createStreamRequest(uriBuilder.build(),media);
		((ODataRequest)request.getWrappedRequest()).setAccept(null);
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		// The media type replaces the Content-Type that setHeaders derived from the format, so the
		// stream is sent with its own type.
		if (queryBuilder.get().getMediaType() != null){
			((ODataRequest)request.getWrappedRequest()).setContentType(queryBuilder.get().getMediaType());
		}
		return request;
	}
	
	/**
	 * The value segment is appended only when an id is given. Without an id the request targets
	 * the bare entity set.
	 */
	public <T> UpdateStreamRequest<T> updateStreamRequest(ConsumerFactory consumerFactory,String entitySetName,
			String id,InputStream media){
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());	
		URIBuilder uriBuilder = consumer.getURIBuilder().appendEntitySetSegment(entitySetName);	
		// Set(key) followed by the value segment addresses the media resource of one entity.
		if (id != null){
			uriBuilder.appendKeySegment(Utils.encodeId(id)).appendValueSegment();
		}
		populateURIBuilder(uriBuilder);
		consumer.getClient().setMessageId(nextId());
		UpdateStreamRequest<T> request = null;
		request = consumer.updateStreamRequest(uriBuilder.build(),media);
		((ODataRequest)request.getWrappedRequest()).setAccept(null);
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		if (queryBuilder.get().getMediaType() != null){
			((ODataRequest)request.getWrappedRequest()).setContentType(queryBuilder.get().getMediaType());
		}
		return request;
	}

	/**
	 * Copies every option set on the thread's QueryBuilder into the URI. getSelects, getOrderBys
	 * and getExpandsWithOptions are dereferenced directly, so the QueryBuilder must return
	 * non-null collections for them.
	 */
	private void populateURIBuilder(URIBuilder uriBuilder){	
			
		// Null-valued options are skipped, so an unset filter, search, top, skip or skip token
		// leaves the URI unchanged.
		if (queryBuilder.get().getFilter() != null){
			uriBuilder.filter(queryBuilder.get().getFilter());
		}
		if (queryBuilder.get().getSearch() != null){
			uriBuilder.search(queryBuilder.get().getSearch());
		}
		if (queryBuilder.get().getTop() != null){
			uriBuilder.top(queryBuilder.get().getTop());
		}
		if (queryBuilder.get().getSkip() != null){
			uriBuilder.skip(queryBuilder.get().getSkip());
		}
		if (queryBuilder.get().getSkipToken() != null){
			uriBuilder.skipToken(queryBuilder.get().getSkipToken());
		}
		// Custom options are added in the map's iteration order, each through
		// addCustomQueryOption.
		if (queryBuilder.get().getCustom() != null){
			for (Map.Entry<String,String> entry : queryBuilder.get().getCustom().entrySet())	{
				uriBuilder.addCustomQueryOption(entry.getKey(), entry.getValue());
			}
		}
		// The navigation property is appended as a path segment here, so the calling method's own
		// segments must already be in place.
		if (queryBuilder.get().getNavProperty() != null){
			uriBuilder.appendNavigationSegment(queryBuilder.get().getNavProperty());
		}
		if (queryBuilder.get().getExpandsV4() != null){
			uriBuilder.expand(queryBuilder.get().buildExpandV4());
		}
		// buildSelect is called with false; only a non-empty select list produces a select option.
		if (!queryBuilder.get().getSelects().isEmpty()){
			uriBuilder.select(queryBuilder.get().buildSelect(false));
		}
		if (!queryBuilder.get().getOrderBys().isEmpty()){
			uriBuilder.orderBy(queryBuilder.get().buildOrderBy());
		}
		// The inline count flag is forwarded as given, so both true and false reach the URI once
		// it is set.
		if (queryBuilder.get().getInlineCount() != null){
			uriBuilder.count(queryBuilder.get().getInlineCount());
		}
		// Expand can be applied twice, once from getExpandsV4 and once from getExpandsWithOptions,
		// when both are present on the QueryBuilder.
		if (!queryBuilder.get().getExpandsWithOptions().isEmpty()){
			uriBuilder.expand(queryBuilder.get().buildExpandWithOptions());
		}

	}

	/**
	 * Defaults are applied first and custom headers last, so a custom header with the same name
	 * also reaches the request through addCustomHeader.
	 */
	private void setHeaders(ODataFormat format,ODataRequest request){
		
		setAcceptHeader(format,request);
		setContentTypeHeader(format, request);
		//set custom headers
		
		for (Map.Entry<String,String> customHeader : queryBuilder.get().getCustomHeaders().entrySet()){
			request.addCustomHeader(customHeader.getKey(), customHeader.getValue());
		}
	}
	
	/**
	 * Checks both the custom headers (exact key "Accept") and the request itself. An Accept value
	 * from either source suppresses the format default.
	 */
	private void setAcceptHeader(ODataFormat format, ODataRequest request) {
		if (!queryBuilder.get().getCustomHeaders().containsKey("Accept") &&
				request.getHeader("Accept") == null){
			switch (format) {
			case V4_JSON_MINIMAL:
				request.setAccept(ContentType.JSON.toString());
				break;
			case V4_JSON_FULL:
				request.setAccept(ContentType.JSON_FULL_METADATA.toString());
				break;
			case V4_JSON_NONE:
				request.setAccept(ContentType.JSON_NO_METADATA.toString());
				break;
			case ATOM:
				request.setAccept(ContentType.APPLICATION_XML.toString());
				break;
			// Only reached when no Accept is present; a format outside the four listed values then
			// fails the whole build with NotSupportedException.
			default:
				throw new NotSupportedException("Format is not supported: " + format);
			}
		}
	}
	
	/**
	 * Maps the format to a Content-Type in the same way as Accept. For invoke requests it also
	 * records the ContentType, so the operation payload is serialized in the matching format.
	 */
	private void setContentTypeHeader(ODataFormat format, ODataRequest request) {
		if (!queryBuilder.get().getCustomHeaders().containsKey("Content-Type") &&
				request.getHeader("Content-Type") == null){
			ContentType contentType = null;
			
			switch (format){
				case V4_JSON_MINIMAL:
					request.setContentType(ContentType.JSON.toString());
					contentType = ContentType.JSON;
					break;
				case V4_JSON_FULL:
					request.setContentType(ContentType.JSON_FULL_METADATA.toString());
					contentType = ContentType.JSON_FULL_METADATA;
					break;
				case V4_JSON_NONE:
					request.setContentType(ContentType.JSON_NO_METADATA.toString());
					contentType = ContentType.JSON_NO_METADATA;
					break;	
				case ATOM:
					request.setContentType(ContentType.APPLICATION_XML.toString());
					contentType = ContentType.APPLICATION_XML;
					break;
				default:
				throw new NotSupportedException("Fortmat is not supported: " + format);
			}
			// Only invoke requests receive the format; other request types get just the header.
			if (request instanceof AbstractODataInvokeRequest){
				((AbstractODataInvokeRequest)request).setFormat(contentType);
			}
		}
	}
		
	/**
	* Serializes the function parameters into inline values added to the query as parameter aliases,
	* so complex and collection values can be passed in a GET request. Each parameter is replaced
	* by an alias value referring to its inline counterpart.
	*/
	private InlineAliasParameters serializeFunctionParameters(Map<String, ClientValue> parameters) {
		// Both maps are keyed by the URI-encoded parameter name, so each alias reference and its
		// inline value share the same key.
		Map<String,String> inlineParameters = new HashMap<String,String>();
		Map<String,ClientValue> aliasParameters = new HashMap<String,ClientValue>();
		// A parameter whose value is null fails here, because every branch calls a method on the
		// ClientValue.
		for (Map.Entry<String, ClientValue> param : parameters.entrySet())
		{
			Object value = null;
			String paramValue = null;
			// Primitives use toValue(). Temporal and Guid kinds switch to the primitive's string
			// form, and string results are then escaped by encodeString.
			if (param.getValue().isPrimitive()){
				value = param.getValue().asPrimitive().toValue();				
				if (isClientValueQuoted(value,param.getValue().asPrimitive().getTypeKind())){
					value = param.getValue().asPrimitive().toString();
				}
				value = encodeString(value);
			} else if (param.getValue().isComplex()){
				value  = asMap(param.getValue().asComplex());
			}else if (param.getValue().isCollection()){
				// Guava's Lists.newArrayList returns an ArrayList, so the cast for asCollection
				// holds.
				List<ClientValue> list = Lists.newArrayList(param.getValue().asCollection().iterator());
				value = asCollection((ArrayList<ClientValue>)list); 
			}else if (param.getValue().isEnum()){
				value = param.getValue().asEnum().getValue();
			}
			// A value that matches none of the four kinds stays null and is still escaped and
			// registered.
			String paramKey = Encoder.encode(param.getKey());
			paramValue = URIUtils.escape(value);
			inlineParameters.put(paramKey, paramValue);
			// The alias value wraps a ParameterAlias built from the raw, unencoded name, while the
			// map key is the encoded name.
			aliasParameters.put(paramKey, new ClientPrimitiveValueImpl.BuilderImpl().setValue(new ParameterAlias(param.getKey())).build());
		}
		return new InlineAliasParameters(inlineParameters,aliasParameters);
	}
	
	/**
	 * Pairs the two maps from serializeFunctionParameters: escaped literals to add as URI aliases,
	 * and alias references to pass as operation parameters.
	 */
	private class  InlineAliasParameters {
		Map<String,String> inlineParameters = new HashMap<String,String>();
		Map<String,ClientValue> aliasParameters = new HashMap<String,ClientValue>();
		
		public InlineAliasParameters (Map<String,String> inlineParameters,Map<String,ClientValue> aliasParameters){
			this.inlineParameters = inlineParameters;
			this.aliasParameters = aliasParameters;
		}
		public Map<String, String> getInlineParameters() {
			return inlineParameters;
		}
		public Map<String, ClientValue> getAliasParameters() {
			return aliasParameters;
		}
	}
	
	/**
	 * Builds a reference write with a request URI of Set(key), then the navigation link, then the
	 * ref segment. The payload's context is the metadata URI and its body is the linked entity's
	 * URI. No query options are copied for reference requests.
	 */
	public AddReferenceRequest addReferenceRequest(ConsumerFactory consumerFactory,String entitySetName,String id,String linkedEntitySetName,String linkedId,String linkName){
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());		
		// The key-qualified id from Utils.createId is used as a single entity-set segment instead
		// of a separate key segment.
		String uriId = Utils.createId(entitySetName,id).toString();
		
		URI requestUri = consumer.getURIBuilder().appendEntitySetSegment(uriId).appendNavigationSegment(linkName).appendRefSegment().build();	
		URI contextUri = consumer.getURIBuilder().appendMetadataSegment().build();	
		URI referenceUri = null;
		referenceUri = consumer.getURIBuilder().appendEntitySetSegment(Utils.createId(linkedEntitySetName, linkedId).toString()).build();
		consumer.getClient().setMessageId(nextId());
		// Olingo's ResWrap holds the context URI, a null metadata ETag and the referenced entity
		// URI as payload.
		ResWrap<URI> wrappedPayload = new ResWrap<URI>(contextUri,null,referenceUri);
	
		AddReferenceRequest request = null;
		request = consumer.createReferenceRequest(requestUri,entitySetName,wrappedPayload);
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		return request;
	}
	
	/**
	 * Same URI and payload shape as addReferenceRequest, plus an optional cast segment placed
	 * before the navigation link.
	 */
	public UpdateReferenceRequest updateReferenceRequest(ConsumerFactory consumerFactory,String entitySetName,String cast,
			String id,String linkedEntitySetName,String linkedId,String linkName){	
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());	
		String uriId = Utils.createId(entitySetName,id).toString();
		URIBuilder requestUriBuilder = consumer.getURIBuilder().appendEntitySetSegment(uriId);
		// The cast must come before the navigation segment, so the link is resolved on the derived
		// type.
		if (cast != null){
			requestUriBuilder.appendDerivedEntityTypeSegment(cast);
		}
		URI requestUri = requestUriBuilder.appendNavigationSegment(linkName).appendRefSegment().build();	
		URI contextUri = consumer.getURIBuilder().appendMetadataSegment().build();	
		URI referenceUri = null;
		referenceUri = consumer.getURIBuilder().appendEntitySetSegment(Utils.createId(linkedEntitySetName, linkedId).toString()).build();
		consumer.getClient().setMessageId(nextId());
		ResWrap<URI> wrappedPayload = new ResWrap<URI>(contextUri,null,referenceUri);
	
		UpdateReferenceRequest request = null;
		request = consumer.updateReferenceRequest(requestUri,entitySetName,wrappedPayload);
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		return request;
	}
	
	/**
	 * Without linkedId the ref segment addresses the whole link. With linkedId an id query option
	 * names the single linked entity to unlink.
	 */
	public DeleteReferenceRequest deleteReferenceRequest(ConsumerFactory consumerFactory,String entitySetName,
			String id,String linkedEntitySetName,String linkedId,String linkName){
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());	
		String uriId = Utils.createId(entitySetName,id).toString();
		URIBuilder uriBuilder = consumer.getURIBuilder().appendEntitySetSegment(uriId).appendNavigationSegment(linkName).appendRefSegment();
		// The id value is built by concatenating the service URI, the linked set name and the
		// quoted key. For example, set Orders with key 7 gives the service URI followed by
		// Orders('7').
		if (linkedId != null) {
			uriBuilder.id(consumer.getURIBuilder().build()+linkedEntitySetName+"('"+linkedId+"')");
		}
		consumer.getClient().setMessageId(nextId());
		DeleteReferenceRequest request = null;
		request = consumer.deleteReferenceRequest(uriBuilder.build());
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		return request;
	}
	
	/**
	 * Navigates from Set(key) through the optional cast to the link, applies the query options,
	 * and reads the single linked entity typed by reference.
	 */
	public <T extends AbstractEntity> GetReferenceRequest<T> getReferenceRequest(ConsumerFactory consumerFactory,
			String entitySetName,String cast,String id,String linkName,Class<AbstractEntity> reference){
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());	
		String uriId = Utils.createId(entitySetName,id).toString();
		URIBuilder uriBuilder =  consumer.getURIBuilder().appendEntitySetSegment(uriId);	
		if (cast != null){
			uriBuilder = uriBuilder.appendDerivedEntityTypeSegment(cast);
		}
		// Appended before populateURIBuilder, so any navigation property from the QueryBuilder
		// follows linkName in the path.
		uriBuilder = uriBuilder.appendNavigationSegment(linkName);
		populateURIBuilder(uriBuilder);	
		consumer.getClient().setMessageId(nextId());
		consumer.getClient().setResponseTypeFQName(Utils.getODataTypeName(reference));
		URI uri = uriBuilder.build();	
	    GetReferenceRequest<T> request = null;
		request = consumer.getReferenceRequest(uri);
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		return request;
	}
	
	/**
	 * Collection counterpart of getReferenceRequest. It uses the same path order and response type
	 * naming, but returns an EntityCollection-typed request.
	 */
	public <T extends AbstractEntity> GetReferencesRequest<EntityCollection<T>> getReferencesRequest(ConsumerFactory consumerFactory,
			String entitySetName,String cast,String id,String linkName,Class<AbstractEntity> reference){
		Consumer consumer = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders());	
		String uriId = Utils.createId(entitySetName,id).toString();
		URIBuilder uriBuilder =  consumer.getURIBuilder().appendEntitySetSegment(uriId);
	    if (cast != null){
			uriBuilder.appendDerivedEntityTypeSegment(cast);
	    }
		uriBuilder.appendNavigationSegment(linkName);
		populateURIBuilder(uriBuilder);	
		consumer.getClient().setMessageId(nextId());
		consumer.getClient().setResponseTypeFQName(Utils.getODataTypeName(reference));
		GetReferencesRequest<EntityCollection<T>> request = null;
		request = consumer.getReferencesRequest(uriBuilder.build());
		setHeaders(consumer.getClient().getFormat(),(ODataRequest)request.getWrappedRequest());
		return request;
	}
	
	/**
	 * Converts a complex value into an insertion-ordered map of property name to plain value,
	 * recursing into nested complex values. Primitive handling matches
	 * serializeFunctionParameters.
	 */
	private Map<String,Object> asMap(ClientComplexValue clientComplexValue){
		Map<String,Object> result = new LinkedHashMap<String,Object>();	
		Iterator<ClientProperty> it = clientComplexValue.iterator();
		while (it.hasNext()){
			Object value = null;
			ClientProperty clientProperty = it.next();
			if (clientProperty.hasPrimitiveValue()){
				value = clientProperty.getPrimitiveValue().toValue();
				if (isClientValueQuoted(value,clientProperty.getPrimitiveValue().getTypeKind())){
					value = clientProperty.getPrimitiveValue().toString();
				}
				value = encodeString(value);
			} else if (clientProperty.hasComplexValue()){
				value = asMap(clientProperty.getComplexValue());
			} else if (clientProperty.hasCollectionValue()){
			    List<ClientValue> list = Lists.newArrayList(clientProperty.getCollectionValue().iterator());
				value = asCollection((ArrayList<ClientValue>)list);
			} else if (clientProperty.hasEnumValue()){
				value = clientProperty.getEnumValue().getValue();
			}
			// A property that has none of the four value kinds is stored with a null value.
			result.put(clientProperty.getName(), value);	
		}
		return result;
	}
	
	/**
	 * Converts each element using the same rules as asMap. Nested collections are added as the raw
	 * list of ClientValue elements without converting them.
	 */
	private Collection<Object> asCollection(ArrayList<ClientValue> values){
		List<Object> result = new ArrayList<Object>();
		for (ClientValue clientValue : values){			
			if(clientValue.isPrimitive()){
				Object value = clientValue.asPrimitive().toValue();
				if (isClientValueQuoted(value,clientValue.asPrimitive().getTypeKind())){
					value = clientValue.asPrimitive().toString();
				}
				result.add(encodeString(value));
			}else if (clientValue.isComplex()){
				result.add(asMap(clientValue.asComplex()));
			}else if (clientValue.isCollection()){
			    List<ClientValue> list = Lists.newArrayList(clientValue.asCollection().iterator());
				result.add(list);
			}else if (clientValue.isEnum()){
				result.add(clientValue.asEnum().getValue());
			}
		}
		return result;
	}
	
	/**
	 * True only for a non-null value of kind TimeOfDay, DateTimeOffset, Date, Duration or Guid. A
	 * null kind with a non-null value throws NullPointerException on kind.equals.
	 */
	private boolean isClientValueQuoted(Object value,EdmPrimitiveTypeKind kind){
		boolean result = false;
		if (value != null && (kind.equals(EdmPrimitiveTypeKind.TimeOfDay) || kind.equals(EdmPrimitiveTypeKind.DateTimeOffset) || 
				              kind.equals(EdmPrimitiveTypeKind.Date) || kind.equals(EdmPrimitiveTypeKind.Duration) ||
				              kind.equals(EdmPrimitiveTypeKind.Guid))){
			result = true;
		}
		return result;
	}
	
	/**
	 * Counts up from 1 on the first call; after 2147483647 calls the AtomicInteger wraps to
	 * negative values.
	 */
	private String nextId(){
		return Integer.toString(ID.incrementAndGet());
	}
	
	/**
	 * Escapes strings in JSON-style form; non-string values are returned unchanged. For example,
	 * a"b becomes a\"b and a line break becomes \n.
	 */
	private Object encodeString(Object unencoded){
		Object result = unencoded;
		
		if (unencoded instanceof String){
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ((String)unencoded).length(); i ++){
				char c = ((String)unencoded).charAt(i);
				// The backslash is checked first, so the escape sequences added below are not
				// escaped again.
				if ( c == '\\'){
					sb.append("\\\\");
				}else if ( c == '"'){
					sb.append("\\\"");
				}
				else if ( c == '\n'){
					sb.append("\\n");
				}
				else if ( c == '\r'){
					sb.append("\\r");
				}
				else if ( c == '\f'){
					sb.append("\\f");
				}
				else if ( c == '\b'){
					sb.append("\\b");
				}
				else if ( c == '\t'){
					sb.append("\\t");
				}else if ( c >= 0x20  && c <= 0x7F){
					sb.append(c);
				}else {
					sb.append("\\u").append(String.format("%04x",(int)c));
				}
			}
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * Removes the thread-local values only for the thread that runs this container callback.
	 */
	@PreDestroy
	public void clean(){
		parameters.remove();
		queryBuilder.remove();
	}
	
}
