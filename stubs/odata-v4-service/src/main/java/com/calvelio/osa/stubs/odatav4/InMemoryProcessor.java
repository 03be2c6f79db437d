/*
 * Part of the stand-in for an OData V4 service (see ODataV4Service): the request processing over
 * the in-memory DataStore.
 */
package com.calvelio.osa.stubs.odatav4;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.DeletedEntity;
import org.apache.olingo.commons.api.data.Delta;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.data.Parameter;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmReturnType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ODataServerError;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.deserializer.DeserializerResult;
import org.apache.olingo.server.api.processor.ActionEntityCollectionProcessor;
import org.apache.olingo.server.api.processor.ActionEntityProcessor;
import org.apache.olingo.server.api.processor.ActionPrimitiveProcessor;
import org.apache.olingo.server.api.processor.ActionVoidProcessor;
import org.apache.olingo.server.api.processor.CountEntityCollectionProcessor;
import org.apache.olingo.server.api.processor.ErrorProcessor;
import org.apache.olingo.server.api.processor.MediaEntityProcessor;
import org.apache.olingo.server.api.processor.PrimitiveProcessor;
import org.apache.olingo.server.api.processor.ReferenceProcessor;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.EntitySerializerOptions;
import org.apache.olingo.server.api.serializer.PrimitiveSerializerOptions;
import org.apache.olingo.server.api.serializer.SerializerResult;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceAction;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceFunction;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.queryoption.ExpandItem;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.OrderByItem;

/**
 * Answers entity sets (with $filter, $search, $orderby, $skip, $top, $count, $select, $expand and
 * change tracking), single entities and their navigation, create, update (PATCH merges, PUT
 * replaces), delete, $count (also of a delta), $ref, media streams, functions and actions. Keys
 * are single properties; links are kept as keys of the navigation target set.
 */
public class InMemoryProcessor implements CountEntityCollectionProcessor, MediaEntityProcessor, ReferenceProcessor,
		PrimitiveProcessor, ActionEntityProcessor, ActionEntityCollectionProcessor, ActionPrimitiveProcessor,
		ActionVoidProcessor, ErrorProcessor {

	private static final String TRACK_CHANGES = "odata.track-changes";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final DataStore store;

	private final OperationHandler operations;

	private final Map<Integer, String> faults = new HashMap<>();

	private final AtomicInteger nextKey = new AtomicInteger(1000);

	private OData odata;

	private ServiceMetadata serviceMetadata;

	public InMemoryProcessor(DataStore store, OperationHandler operations) {
		this.store = store;
		this.operations = operations;
	}

	void mapFault(int status, String faultType) {
		faults.put(status, faultType);
	}

	@Override
	public void init(OData odata, ServiceMetadata serviceMetadata) {
		this.odata = odata;
		this.serviceMetadata = serviceMetadata;
	}

	// ---- reading

	@Override
	public void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType format) throws ODataApplicationException, ODataLibraryException {
		UriResource first = uriInfo.getUriResourceParts().get(0);
		if (first instanceof UriResourceFunction) {
			UriResourceFunction function = (UriResourceFunction) first;
			Object result = operations.invoke(function.getFunction().getName(), functionParameters(uriInfo, function), store);
			EdmEntityType type = (EdmEntityType) function.getFunction().getReturnType().getType();
			writeCollection(response, function.getFunctionImport().getReturnedEntitySet(), type,
					copies((EntityCollection) result, null), uriInfo, format);
			return;
		}
		Target target = resolve(uriInfo);
		EdmEntityType type = target.set.getEntityType();
		if (uriInfo.getDeltaTokenOption() != null) {
			writeDelta(request, response, target.set, Integer.parseInt(uriInfo.getDeltaTokenOption().getValue()), format);
			return;
		}
		List<Entity> entities = query(target.entities, uriInfo);
		EntityCollection collection = new EntityCollection();
		if (uriInfo.getCountOption() != null && uriInfo.getCountOption().getValue()) {
			collection.setCount(entities.size());
		}
		int skip = uriInfo.getSkipOption() == null ? 0 : uriInfo.getSkipOption().getValue();
		int top = uriInfo.getTopOption() == null ? Integer.MAX_VALUE : uriInfo.getTopOption().getValue();
		for (int i = skip; i < entities.size() && i - skip < top; i++) {
			collection.getEntities().add(copy(target.set, entities.get(i), uriInfo.getExpandOption()));
		}
		String prefer = request.getHeader(HttpHeader.PREFER);
		if (prefer != null && prefer.contains(TRACK_CHANGES)) {
			collection.setDeltaLink(URI.create(request.getRawBaseUri() + "/" + target.set.getName() + "?$deltatoken="
					+ store.getVersion()));
			response.setHeader(HttpHeader.PREFERENCE_APPLIED, TRACK_CHANGES);
		}
		writeCollection(response, target.set, type, collection, uriInfo, format);
	}

	@Override
	public void countEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {
		Target target = resolve(uriInfo);
		int count;
		if (uriInfo.getDeltaTokenOption() != null) {
			Delta delta = delta(request, target.set, Integer.parseInt(uriInfo.getDeltaTokenOption().getValue()));
			count = delta.getEntities().size() + delta.getDeletedEntities().size();
		} else {
			count = query(target.entities, uriInfo).size();
		}
		response.setContent(new ByteArrayInputStream(String.valueOf(count).getBytes()));
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, ContentType.TEXT_PLAIN.toContentTypeString());
	}

	@Override
	public void readEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType format)
			throws ODataApplicationException, ODataLibraryException {
		UriResource first = uriInfo.getUriResourceParts().get(0);
		if (first instanceof UriResourceFunction) {
			UriResourceFunction function = (UriResourceFunction) first;
			Object result = operations.invoke(function.getFunction().getName(), functionParameters(uriInfo, function), store);
			writeEntity(response, function.getFunctionImport().getReturnedEntitySet(),
					(EdmEntityType) function.getFunction().getReturnType().getType(), (Entity) result, null, format,
					HttpStatusCode.OK);
			return;
		}
		Target target = resolve(uriInfo);
		writeEntity(response, target.set, target.set.getEntityType(), copy(target.set, target.entity(),
				uriInfo.getExpandOption()), uriInfo.getExpandOption(), format, HttpStatusCode.OK);
	}

	@Override
	public void readPrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType format)
			throws ODataApplicationException, ODataLibraryException {
		UriResource first = uriInfo.getUriResourceParts().get(0);
		if (!(first instanceof UriResourceFunction)) {
			// Reading a single property such as Set(1)/Name, which an OData V4 service answers,
			// gives 501 in this stub; only function calls returning a primitive are served.
			throw notImplemented();
		}
		UriResourceFunction function = (UriResourceFunction) first;
		Object result = operations.invoke(function.getFunction().getName(), functionParameters(uriInfo, function), store);
		writePrimitive(response, function.getFunction().getReturnType(), result, format);
	}

	// ---- changing

	@Override
	public void createEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
			ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		Target target = resolve(uriInfo);
		EdmEntityType type = target.set.getEntityType();
		DeserializerResult result = odata.createDeserializer(requestFormat, serviceMetadata)
				.entity(request.getBody(), type);
		Entity entity = result.getEntity();
		String keyName = keyName(target.set);
		if (DataStore.keyOf(entity, keyName) == null) {
			setKey(entity, keyName, String.valueOf(nextKey.incrementAndGet()));
		}
		String key = DataStore.keyOf(entity, keyName);
		store.put(target.set.getName(), keyName, entity);
		bind(target.set, key, entity);
		response.setHeader(HttpHeader.LOCATION, request.getRawBaseUri() + "/" + canonical(target.set, entity));
		writeEntity(response, target.set, type, copy(target.set, entity, null), null, responseFormat,
				HttpStatusCode.CREATED);
	}

	@Override
	public void updateEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
			ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		Target target = resolve(uriInfo);
		Entity existing = target.entity();
		EdmEntityType type = target.set.getEntityType();
		Entity changes = odata.createDeserializer(requestFormat, serviceMetadata).entity(request.getBody(), type)
				.getEntity();
		String keyName = keyName(target.set);
		String key = DataStore.keyOf(existing, keyName);
		// PUT drops every property the body leaves out, so it is absent afterwards. OData V4
		// instead sets such properties to their default values.
		if (request.getMethod() == org.apache.olingo.commons.api.http.HttpMethod.PUT) {
			existing.getProperties().clear();
		}
		for (Property property : changes.getProperties()) {
			if (!property.getName().equals(keyName)) {
				existing.getProperties().removeIf(p -> p.getName().equals(property.getName()));
				existing.getProperties().add(property);
			}
		}
		setKey(existing, keyName, key);
		store.put(target.set.getName(), keyName, existing);
		bind(target.set, key, changes);
		writeChanged(request, response, target.set, existing, responseFormat);
	}

	@Override
	public void deleteEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {
		Target target = resolve(uriInfo);
		store.remove(target.set.getName(), keyName(target.set), DataStore.keyOf(target.entity(), keyName(target.set)));
		response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
	}

	// ---- media

	@Override
	public void readMediaEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType format)
			throws ODataApplicationException, ODataLibraryException {
		Target target = resolve(uriInfo);
		String key = DataStore.keyOf(target.entity(), keyName(target.set));
		byte[] content = store.getMedia(target.set.getName(), key);
		if (content == null) {
			throw notFound("No media for " + target.set.getName() + "(" + key + ")");
		}
		response.setContent(new ByteArrayInputStream(content));
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, store.getMediaType(target.set.getName(), key));
		response.setHeader(HttpHeader.ETAG, etag(content));
	}

	@Override
	public void createMediaEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		Target target = resolve(uriInfo);
		String keyName = keyName(target.set);
		Entity entity = new Entity();
		String key = String.valueOf(nextKey.incrementAndGet());
		setKey(entity, keyName, key);
		store.putMedia(target.set.getName(), key, read(request), requestFormat.toContentTypeString());
		store.put(target.set.getName(), keyName, entity);
		response.setHeader(HttpHeader.LOCATION, request.getRawBaseUri() + "/" + canonical(target.set, entity));
		writeEntity(response, target.set, target.set.getEntityType(), copy(target.set, entity, null), null,
				responseFormat, HttpStatusCode.CREATED);
	}

	@Override
	public void updateMediaEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		Target target = resolve(uriInfo);
		String key = DataStore.keyOf(target.entity(), keyName(target.set));
		store.putMedia(target.set.getName(), key, read(request), requestFormat.toContentTypeString());
		store.touch(target.set.getName(), key);
		writeChanged(request, response, target.set, target.entity(), responseFormat);
	}

	@Override
	public void deleteMediaEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {
		Target target = resolve(uriInfo);
		store.removeMedia(target.set.getName(), DataStore.keyOf(target.entity(), keyName(target.set)));
		response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
	}

	// ---- references

	@Override
	public void readReference(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType format)
			throws ODataApplicationException, ODataLibraryException {
		Target target = resolve(uriInfo);
		SerializerResult result = odata.createSerializer(format).reference(serviceMetadata, target.set,
				copy(target.set, target.entity(), null), null);
		respond(response, result, format, HttpStatusCode.OK);
	}

	@Override
	public void createReference(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType format)
			throws ODataApplicationException, ODataLibraryException {
		changeReference(request, response, uriInfo, format, false);
	}

	@Override
	public void updateReference(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType format)
			throws ODataApplicationException, ODataLibraryException {
		changeReference(request, response, uriInfo, format, true);
	}

	/**
	 * DELETE Set(key)/Navigation/$ref removes the link the $id option names, or every link of a
	 * single-valued navigation property.
	 */
	@Override
	public void deleteReference(ODataRequest request, ODataResponse response, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {
		Link link = resolveLink(uriInfo);
		Set<String> keys = store.getLinks(link.sourceSet, link.sourceKey, link.navigation);
		if (uriInfo.getIdOption() == null) {
			keys.clear();
		} else {
			keys.remove(keyOf(uriInfo.getIdOption().getValue(), request.getRawBaseUri()));
		}
		store.touch(link.sourceSet, link.sourceKey);
		response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
	}

	private void changeReference(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType format,
			boolean replace) throws ODataApplicationException, ODataLibraryException {
		Link link = resolveLink(uriInfo);
		Set<String> keys = store.getLinks(link.sourceSet, link.sourceKey, link.navigation);
		if (replace) {
			keys.clear();
		}
		for (URI reference : odata.createDeserializer(format).entityReferences(request.getBody()).getEntityReferences()) {
			keys.add(keyOf(reference.toString(), request.getRawBaseUri()));
		}
		store.touch(link.sourceSet, link.sourceKey);
		response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
	}

	// ---- actions

	@Override
	public void processActionEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		UriResourceAction action = (UriResourceAction) uriInfo.getUriResourceParts().get(0);
		Object result = operations.invoke(action.getAction().getName(), actionParameters(request, action, requestFormat), store);
		writeEntity(response, action.getActionImport().getReturnedEntitySet(),
				(EdmEntityType) action.getAction().getReturnType().getType(), (Entity) result, null, responseFormat,
				HttpStatusCode.OK);
	}

	@Override
	public void processActionEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		UriResourceAction action = (UriResourceAction) uriInfo.getUriResourceParts().get(0);
		Object result = operations.invoke(action.getAction().getName(), actionParameters(request, action, requestFormat), store);
		writeCollection(response, action.getActionImport().getReturnedEntitySet(),
				(EdmEntityType) action.getAction().getReturnType().getType(), copies((EntityCollection) result, null),
				null, responseFormat);
	}

	@Override
	public void processActionPrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		UriResourceAction action = (UriResourceAction) uriInfo.getUriResourceParts().get(0);
		Object result = operations.invoke(action.getAction().getName(), actionParameters(request, action, requestFormat), store);
		writePrimitive(response, action.getAction().getReturnType(), result, responseFormat);
	}

	@Override
	public void processActionVoid(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat) throws ODataApplicationException, ODataLibraryException {
		UriResourceAction action = (UriResourceAction) uriInfo.getUriResourceParts().get(0);
		operations.invoke(action.getAction().getName(), actionParameters(request, action, requestFormat), store);
		response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
	}

	// ---- errors

	/**
	 * Writes {"error":{"code":"404","message":"...","@osa.fault":{...}}}: the status as the code,
	 * and the fault when a type is mapped to the status.
	 */
	@Override
	public void processError(ODataRequest request, ODataResponse response, ODataServerError serverError,
			ContentType format) {
		ObjectNode error = MAPPER.createObjectNode();
		ObjectNode body = error.putObject("error");
		body.put("code", String.valueOf(serverError.getStatusCode()));
		body.put("message", serverError.getMessage());
		String faultType = faults.get(serverError.getStatusCode());
		if (faultType != null) {
			ObjectNode fault = body.putObject("@osa.fault");
			fault.put("@odata.type", "#" + faultType);
			fault.put("Message", serverError.getMessage());
		}
		try {
			response.setContent(new ByteArrayInputStream(MAPPER.writeValueAsBytes(error)));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		response.setStatusCode(serverError.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, ContentType.APPLICATION_JSON.toContentTypeString());
	}

	// ---- not offered

	@Override
	public void updatePrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException {
		// Changing or clearing a single property through its own path, which OData V4 defines,
		// gives 501 here, as does deletePrimitive.
		throw notImplemented();
	}

	@Override
	public void deletePrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo)
			throws ODataApplicationException {
		throw notImplemented();
	}

	// ---- helpers

	/**
	 * The entities a path addresses: an entity set, an entity by key, and any navigation from
	 * there.
	 */
	private Target resolve(UriInfo uriInfo) throws ODataApplicationException {
		Target target = new Target();
		for (UriResource part : uriInfo.getUriResourceParts()) {
			if (part instanceof UriResourceEntitySet) {
				UriResourceEntitySet entitySet = (UriResourceEntitySet) part;
				target.set = entitySet.getEntitySet();
				target.entities = new ArrayList<>(store.getEntities(target.set.getName()));
				target.select(entitySet.getKeyPredicates());
			} else if (part instanceof UriResourceNavigation) {
				UriResourceNavigation navigation = (UriResourceNavigation) part;
				EdmNavigationProperty property = navigation.getProperty();
				EdmEntitySet targetSet = (EdmEntitySet) target.set.getRelatedBindingTarget(property.getName());
				List<Entity> linked = linked(target.set, target.entity(), property.getName(), targetSet);
				target.set = targetSet;
				target.entities = linked;
				target.single = !property.isCollection();
				target.select(navigation.getKeyPredicates());
			}
		}
		return target;
	}

	private Link resolveLink(UriInfo uriInfo) throws ODataApplicationException {
		List<UriResource> parts = uriInfo.getUriResourceParts();
		Target target = new Target();
		UriResourceEntitySet entitySet = (UriResourceEntitySet) parts.get(0);
		target.set = entitySet.getEntitySet();
		target.entities = new ArrayList<>(store.getEntities(target.set.getName()));
		target.select(entitySet.getKeyPredicates());
		Link link = new Link();
		link.sourceSet = target.set.getName();
		link.sourceKey = DataStore.keyOf(target.entity(), keyName(target.set));
		link.navigation = ((UriResourceNavigation) parts.get(1)).getProperty().getName();
		return link;
	}

	private List<Entity> linked(EdmEntitySet set, Entity entity, String navigation, EdmEntitySet targetSet) {
		List<Entity> result = new ArrayList<>();
		for (String key : store.getLinks(set.getName(), DataStore.keyOf(entity, keyName(set)), navigation)) {
			Entity linked = store.find(targetSet.getName(), keyName(targetSet), key);
			if (linked != null) {
				result.add(linked);
			}
		}
		return result;
	}

	private List<Entity> query(List<Entity> entities, UriInfo uriInfo) throws ODataApplicationException {
		List<Entity> result = new ArrayList<>();
		for (Entity entity : entities) {
			if ((uriInfo.getFilterOption() == null
					|| FilterEvaluator.matches(entity, uriInfo.getFilterOption().getExpression()))
					&& (uriInfo.getSearchOption() == null
							|| FilterEvaluator.matches(entity, uriInfo.getSearchOption().getSearchExpression()))) {
				result.add(entity);
			}
		}
		if (uriInfo.getOrderByOption() != null) {
			List<OrderByItem> items = uriInfo.getOrderByOption().getOrders();
			Map<Entity, List<Object>> values = new LinkedHashMap<>();
			for (Entity entity : result) {
				List<Object> keys = new ArrayList<>();
				for (OrderByItem item : items) {
					keys.add(FilterEvaluator.evaluate(entity, item.getExpression()));
				}
				values.put(entity, keys);
			}
			result.sort((a, b) -> {
				for (int i = 0; i < items.size(); i++) {
					int order = FilterEvaluator.compare(values.get(a).get(i), values.get(b).get(i));
					if (order != 0) {
						return items.get(i).isDescending() ? -order : order;
					}
				}
				return 0;
			});
		}
		return result;
	}

	/**
	 * A copy for the response: id, media data and, for $expand, the linked entities inline.
	 */
	private Entity copy(EdmEntitySet set, Entity entity, ExpandOption expand) throws ODataApplicationException {
		Entity copy = new Entity();
		copy.setType(set == null ? entity.getType() : set.getEntityType().getFullQualifiedName().getFullQualifiedNameAsString());
		copy.getProperties().addAll(entity.getProperties());
		if (set != null) {
			String key = DataStore.keyOf(entity, keyName(set));
			copy.setId(URI.create(canonical(set, entity)));
			byte[] content = store.getMedia(set.getName(), key);
			if (set.getEntityType().hasStream()) {
				copy.setMediaContentSource(URI.create(canonical(set, entity) + "/$value"));
				copy.setMediaContentType(store.getMediaType(set.getName(), key));
				copy.setMediaETag(content == null ? null : etag(content));
			}
			if (expand != null) {
				for (ExpandItem item : expand.getExpandItems()) {
					UriResource last = item.getResourcePath().getUriResourceParts()
							.get(item.getResourcePath().getUriResourceParts().size() - 1);
					EdmNavigationProperty property = ((UriResourceNavigation) last).getProperty();
					EdmEntitySet targetSet = (EdmEntitySet) set.getRelatedBindingTarget(property.getName());
					List<Entity> linked = linked(set, entity, property.getName(), targetSet);
					org.apache.olingo.commons.api.data.Link link = new org.apache.olingo.commons.api.data.Link();
					link.setTitle(property.getName());
					if (property.isCollection()) {
						EntityCollection inline = new EntityCollection();
						for (Entity linkedEntity : linked) {
							// Inline entities are copied without an expand of their own. A nested
							// $expand, which OData V4 allows, therefore gets no inline content at
							// deeper levels here.
							inline.getEntities().add(copy(targetSet, linkedEntity, null));
						}
						link.setInlineEntitySet(inline);
					} else if (!linked.isEmpty()) {
						link.setInlineEntity(copy(targetSet, linked.get(0), null));
					}
					copy.getNavigationLinks().add(link);
				}
			}
		}
		return copy;
	}

	private EntityCollection copies(EntityCollection entities, EdmEntitySet set) throws ODataApplicationException {
		EntityCollection result = new EntityCollection();
		for (Entity entity : entities.getEntities()) {
			result.getEntities().add(set == null ? entity : copy(set, entity, null));
		}
		return result;
	}

	/**
	 * Stores the links a request body binds ("Navigation@odata.bind"), and their reverse under the
	 * partner navigation property, if there is one.
	 */
	private void bind(EdmEntitySet set, String key, Entity entity) throws ODataApplicationException {
		// Only "@odata.bind" links are stored. Entities nested inline in a create body are not
		// created or linked by this stub, although OData V4 defines this as deep insert.
		for (org.apache.olingo.commons.api.data.Link binding : entity.getNavigationBindings()) {
			Set<String> keys = store.getLinks(set.getName(), key, binding.getTitle());
			EdmNavigationProperty partner = set.getEntityType().getNavigationProperty(binding.getTitle()).getPartner();
			String targetSet = set.getRelatedBindingTarget(binding.getTitle()).getName();
			if (partner != null) {
				keys.forEach(old -> store.getLinks(targetSet, old, partner.getName()).remove(key));
			}
			keys.clear();
			Collection<String> targets = binding.getBindingLinks().isEmpty() && binding.getBindingLink() != null
					? List.of(binding.getBindingLink()) : binding.getBindingLinks();
			for (String target : targets) {
				keys.add(keyOf(target, ""));
				if (partner != null) {
					store.getLinks(targetSet, keyOf(target, ""), partner.getName()).add(key);
				}
			}
		}
	}

	/**
	 * The key in an entity id such as "Authors('7')" or "http://host/odata/Authors('7')".
	 */
	private static String keyOf(String entityId, String baseUri) {
		String id = entityId.startsWith(baseUri) ? entityId.substring(baseUri.length()) : entityId;
		String key = id.substring(id.lastIndexOf('(') + 1, id.lastIndexOf(')'));
		if (key.startsWith("'") && key.endsWith("'")) {
			key = key.substring(1, key.length() - 1).replace("''", "'");
		}
		return key;
	}

	private Map<String, Object> functionParameters(UriInfo uriInfo, UriResourceFunction function) {
		Map<String, Object> parameters = new LinkedHashMap<>();
		for (UriParameter parameter : function.getParameters()) {
			parameters.put(parameter.getName(), parameter.getAlias() == null ? parameter.getText()
					: uriInfo.getValueForAlias(parameter.getAlias()));
		}
		return parameters;
	}

	private Map<String, Object> actionParameters(ODataRequest request, UriResourceAction action, ContentType format)
			throws ODataLibraryException {
		Map<String, Object> parameters = new LinkedHashMap<>();
		for (Map.Entry<String, Parameter> parameter : odata.createDeserializer(format, serviceMetadata)
				.actionParameters(request.getBody(), action.getAction()).getActionParameters().entrySet()) {
			parameters.put(parameter.getKey(), parameter.getValue().getValue());
		}
		return parameters;
	}

	/**
	 * 200 with the entity when return=representation is preferred (the preference arrives as
	 * {@link ODataV4Service#CHANGE_PREFER}), else 204.
	 */
	private void writeChanged(ODataRequest request, ODataResponse response, EdmEntitySet set, Entity entity,
			ContentType format) throws ODataApplicationException, ODataLibraryException {
		String prefer = request.getHeader(ODataV4Service.CHANGE_PREFER);
		if (prefer != null && prefer.contains("return=representation")) {
			response.setHeader(HttpHeader.PREFERENCE_APPLIED, "return=representation");
			writeEntity(response, set, set.getEntityType(), copy(set, entity, null), null, format, HttpStatusCode.OK);
		} else {
			response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
		}
	}

	private void writeEntity(ODataResponse response, EdmEntitySet set, EdmEntityType type, Entity entity,
			ExpandOption expand, ContentType format, HttpStatusCode status) throws ODataLibraryException {
		ContextURL context = (set == null ? ContextURL.with().type(type) : ContextURL.with().entitySet(set))
				.suffix(ContextURL.Suffix.ENTITY).build();
		SerializerResult result = odata.createSerializer(format).entity(serviceMetadata, type, entity,
				EntitySerializerOptions.with().contextURL(context).expand(expand).build());
		respond(response, result, format, status);
	}

	private void writeCollection(ODataResponse response, EdmEntitySet set, EdmEntityType type,
			EntityCollection collection, UriInfo uriInfo, ContentType format) throws ODataLibraryException {
		ContextURL.Builder context = set == null ? ContextURL.with().type(type).asCollection()
				: ContextURL.with().entitySet(set);
		EntityCollectionSerializerOptions.Builder options = EntityCollectionSerializerOptions.with()
				.id(set == null ? type.getName() : set.getName());
		if (uriInfo != null) {
			context.selectList(odata.createUriHelper().buildContextURLSelectList(type, uriInfo.getExpandOption(),
					uriInfo.getSelectOption()));
			options.count(uriInfo.getCountOption()).expand(uriInfo.getExpandOption()).select(uriInfo.getSelectOption());
		}
		options.contextURL(context.build());
		SerializerResult result = odata.createSerializer(format).entityCollection(serviceMetadata, type, collection,
				options.build());
		respond(response, result, format, HttpStatusCode.OK);
	}

	private void writeDelta(ODataRequest request, ODataResponse response, EdmEntitySet set, int since,
			ContentType format) throws ODataApplicationException, ODataLibraryException {
		Delta delta = delta(request, set, since);
		SerializerResult result = odata.createEdmDeltaSerializer(format, List.of("4.0")).entityCollection(
				serviceMetadata, set.getEntityType(), delta, EntityCollectionSerializerOptions.with()
						.contextURL(ContextURL.with().entitySet(set).build()).build());
		respond(response, result, format, HttpStatusCode.OK);
	}

	/**
	 * The set's entities changed and deleted after the given version, with the next delta link.
	 */
	private Delta delta(ODataRequest request, EdmEntitySet set, int since) throws ODataApplicationException {
		Delta delta = new Delta();
		for (Entity entity : store.changedSince(set.getName(), keyName(set), since)) {
			delta.getEntities().add(copy(set, entity, null));
		}
		for (String key : store.deletedSince(set.getName(), since)) {
			DeletedEntity deleted = new DeletedEntity();
			Entity gone = new Entity();
			setKey(gone, keyName(set), key);
			deleted.setId(URI.create(request.getRawBaseUri() + "/" + canonical(set, gone)));
			deleted.setReason(DeletedEntity.Reason.deleted);
			delta.getDeletedEntities().add(deleted);
		}
		delta.setDeltaLink(URI.create(request.getRawBaseUri() + "/" + set.getName() + "?$deltatoken=" + store.getVersion()));
		return delta;
	}

	private void writePrimitive(ODataResponse response, EdmReturnType returnType, Object value, ContentType format)
			throws ODataLibraryException {
		if (value == null) {
			response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
			return;
		}
		EdmType type = returnType.getType();
		Property property = new Property(null, "value", ValueType.PRIMITIVE, value);
		SerializerResult result = odata.createSerializer(format).primitive(serviceMetadata, (EdmPrimitiveType) type,
				property, PrimitiveSerializerOptions.with().contextURL(ContextURL.with().type(type).build()).build());
		respond(response, result, format, HttpStatusCode.OK);
	}

	private static void respond(ODataResponse response, SerializerResult result, ContentType format,
			HttpStatusCode status) {
		response.setContent(result.getContent());
		response.setStatusCode(status.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
	}

	private String canonical(EdmEntitySet set, Entity entity) throws ODataApplicationException {
		try {
			return odata.createUriHelper().buildCanonicalURL(set, entity);
		} catch (ODataLibraryException e) {
			throw new ODataApplicationException(e.getMessage(), HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
					Locale.ROOT);
		}
	}

	private static String keyName(EdmEntitySet set) {
		// Only the first key property is used, both here and in Target.select. An entity type with
		// a composite key, which OData V4 allows, is matched on its first key part alone.
		return set.getEntityType().getKeyPredicateNames().get(0);
	}

	private static void setKey(Entity entity, String keyName, String key) {
		entity.getProperties().removeIf(p -> p.getName().equals(keyName));
		entity.getProperties().add(0, new Property(null, keyName, ValueType.PRIMITIVE, key));
	}

	private static byte[] read(ODataRequest request) throws ODataApplicationException {
		try {
			return request.getBody().readAllBytes();
		} catch (IOException e) {
			throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
		}
	}

	private static String etag(byte[] content) {
		return "W/\"" + Integer.toHexString(java.util.Arrays.hashCode(content)) + "\"";
	}

	private static ODataApplicationException notFound(String message) {
		return new ODataApplicationException(message, HttpStatusCode.NOT_FOUND.getStatusCode(), Locale.ROOT);
	}

	private static ODataApplicationException notImplemented() {
		return new ODataApplicationException("Not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
				Locale.ROOT);
	}

	/**
	 * What a path addressed: a set's entities, narrowed to one by a key or a single-valued
	 * navigation.
	 */
	private final class Target {
		private EdmEntitySet set;
		private List<Entity> entities;
		private boolean single;

		private void select(List<UriParameter> keys) throws ODataApplicationException {
			if (keys != null && !keys.isEmpty()) {
				String key = keys.get(0).getText();
				if (key.startsWith("'") && key.endsWith("'")) {
					key = key.substring(1, key.length() - 1).replace("''", "'");
				}
				Entity found = null;
				for (Iterator<Entity> it = entities.iterator(); it.hasNext() && found == null;) {
					Entity entity = it.next();
					if (key.equals(DataStore.keyOf(entity, keyName(set)))) {
						found = entity;
					}
				}
				if (found == null) {
					throw notFound("No " + set.getName() + "(" + keys.get(0).getText() + ")");
				}
				entities = new ArrayList<>(List.of(found));
				single = true;
			}
		}

		private Entity entity() throws ODataApplicationException {
			if (!single || entities.isEmpty()) {
				throw notFound("No single entity addressed in " + set.getName());
			}
			return entities.get(0);
		}
	}

	/**
	 * The source of a $ref request.
	 */
	private static final class Link {
		private String sourceSet;
		private String sourceKey;
		private String navigation;
	}

}
