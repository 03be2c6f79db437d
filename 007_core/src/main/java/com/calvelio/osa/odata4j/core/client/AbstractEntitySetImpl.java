/*
 * Performs client-side operations on an OData V3 entity set through odata4j for entities of type
 * T: create, read, update, delete and count, media streams, and navigation links. Each executing
 * operation follows the same order. It starts an OsaTimer and calls the outbound hook. It then
 * builds a request through RequestBuilder, or takes a consumer from consumerFactory, and executes
 * it. Any returned OEntity values are converted to domain objects with oDataConverter. Cleanup
 * then stops and prints the timer, calls afterServiceCall and the inbound hook, and clears the
 * factory's thread locals. Outgoing payloads are assembled in buildORequest by reflecting over
 * per-class entity metadata, while the ...Request methods return requests without executing them.
 * Subclasses supply headers and may override the no-op hooks.
 */
package com.calvelio.osa.odata4j.core.client;

import com.calvelio.osa.commons.exceptions.CommonClientRuntimeException;
import com.calvelio.osa.commons.exceptions.NotSupportedException;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.commons.utils.StringUtil;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.AbstractMeasurement;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.EntityMetadata;
import com.calvelio.osa.odata.commons.core.MediaStreamContext;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.odata.commons.core.TrackingChangesCollection;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;
import com.calvelio.osa.odata.commons.core.client.EntityContainer;
import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.client.ResourceSet;
import com.calvelio.osa.odata.commons.core.client.TrackingChangesEntitySet;
import com.calvelio.osa.odata.commons.core.client.UpdateMethod;
import com.calvelio.osa.odata.commons.core.client.request.BatchableRequest;
import com.calvelio.osa.odata.commons.core.client.request.CreateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.CreateStreamRequest;
import com.calvelio.osa.odata.commons.core.client.request.DeleteEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetCountRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntitiesRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetStreamRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateStreamRequest;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.odata4j.core.client.request.CreateEntityRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.DeleteEntityRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.GetCountRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.GetEntitiesRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.GetEntityRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.RequestBuilder;
import com.calvelio.osa.odata4j.core.client.request.SaveStreamRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.UpdateEntityRequestWrapper;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;
import com.calvelio.osa.odata4j.core.utils.ODataConverter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.core4j.Enumerable;
import org.odata4j.core.OCollection;
import org.odata4j.core.OCollections;
import org.odata4j.core.OComplexObjects;
import org.odata4j.core.OCreateRequest;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntityCollection;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OEntityIds;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OEnumObjects;
import org.odata4j.core.OLink;
import org.odata4j.core.OLinks;
import org.odata4j.core.OModifyRequest;
import org.odata4j.core.OObject;
import org.odata4j.core.OPredicates;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.core.OSimpleObjects;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.internal.FeedCustomizationMapping;
import org.odata4j.producer.PropertyPathHelper;
import org.odata4j.producer.QueryInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.convert.TypeDescriptor;

/**
 * Base for concrete entity-set clients. Each configuration flag is read once in the constructor
 * and kept for the life of the instance.
 */
public abstract class AbstractEntitySetImpl<T extends AbstractEntity> extends AbstractMeasurement
		implements TrackingChangesEntitySet<T>, ResourceSet<T> {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractEntitySetImpl.class);

	protected final ConsumerFactory consumerFactory;
	protected final ODataConverter<ODataType> oDataConverter;
	/**
	 * Passed to Utils.encode and to the request builders wherever an id goes into a URL.
	 * Boolean.parseBoolean gives true only for "true" in any case, so a missing property (null) or
	 * "yes" both give false.
	 */
	private Boolean isUrlDoubleEscape;
	/**
	 * Forwarded unchanged to the update request builder; comes from "odata.request.merge".
	 */
	private Boolean isMergeRequest;
	/**
	 * When true, create and update follow the entity call with one createLink request per non-null
	 * navigation value, through copyNavAttributes.
	 */
	private boolean isUpdateLinkEager;
	/**
	 * Handed to every oDataConverter.fromOEntity call; defaults to false when
	 * "validation.response.enabled" is absent.
	 */
	private boolean validateResponse;

	/**
	 * Set from "odata.client.context.clear" in the constructor; protected so subclasses can read
	 * it.
	 */
	protected Boolean isClearClientContext;

	protected Boolean isClientMeasurement;

	/**
	 * Message for the three EntityContainer request overloads, which always throw
	 * NotSupportedException.
	 */
	private static final String BIND_NOT_SUPPORTED = "Bind reference is not supported for OData V3";

	protected AbstractEntitySetImpl(ConsumerFactory consumerFactory, OData4jConfiguration configuration) {
		// The measurement flag goes to AbstractMeasurement; "TRUE" enables it, while a missing
		// property parses to false.
		super(Boolean.parseBoolean(
				configuration.getDomainConfiguration().getConfigurationProperty("odata.client.measurement.enabled")));
		this.consumerFactory = consumerFactory;
		this.oDataConverter = configuration.getOdataConverter();
		this.isUrlDoubleEscape = Boolean.parseBoolean(
				configuration.getDomainConfiguration().getConfigurationProperty("odata.url.double.escape"));
		this.isMergeRequest = Boolean.parseBoolean(
				configuration.getDomainConfiguration().getConfigurationProperty("odata.request.merge"));
		this.isUpdateLinkEager = Boolean.parseBoolean(
				configuration.getDomainConfiguration().getConfigurationProperty("odata.update.link.eager"));
		this.isClearClientContext = Boolean.parseBoolean(
				configuration.getDomainConfiguration().getConfigurationProperty("odata.client.context.clear"));
		this.validateResponse = configuration.getDomainConfiguration()
				.getConfigurationPropertyAsBoolean("validation.response.enabled", false);
	}

	@Override
	public void add(T entity) {
		// The returned entity is dropped, but create still writes the server-assigned Id back into
		// the argument.
		create(entity);
	}

	@Override
	public T create(T entity) {
		// The timer is created first so that both the payload conversion and the service call are
		// measured under one label.
		initTimer(new OsaTimer(String.format("Client execute [addEntity] request for EntitySet: %s", getName()), LOG));
		// The outbound hook runs before any conversion, so an override sees the entity exactly as
		// the caller passed it.
		handleOutboundEntity(entity, ODataHttpMethod.POST);
		startTimer("Client convert OSA object to OData object");
		// createEntityRequest applies the custom headers and copies the entity's properties into
		// the wrapped OCreateRequest; it does not execute anything.
		final CreateEntityRequest request = createEntityRequest(entity);
		stopTimer();

		org.odata4j.core.OEntity newOEntity = null;
		T addedEntity = null;
		try {
			// The wrapped request is an odata4j create request; execute sends the POST and returns
			// the entity the server echoes back.
			newOEntity = (org.odata4j.core.OEntity) ((CreateEntityRequestWrapper) request.getWrappedRequest()).execute();
			stopTimer();
		} catch (Exception e) {
			// On a failed call, cleanup happens here and the exception is rethrown unchanged. The
			// finally block then still runs afterServiceCall, so that hook runs on success and on
			// failure.
			stopTimer();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
			throw e;
		} finally {
			afterServiceCall();
		}

		startTimer("Client convert OData object to OSA object");

		// The conversion target comes from the returned entity's type. For example, namespace
		// "Sales" and name "Order" give "Sales.Order".
		final String fqName = newOEntity.getEntityType().getNamespace() + "."
				+ newOEntity.getEntityType().getName();
		try {
			addedEntity = (T) oDataConverter.fromOEntity(newOEntity, fqName, validateResponse);
			// The server Id is copied into the caller's object before copyNavAttributes, because
			// addLinks builds each link from entity.getId().
			entity.setId(addedEntity.getId());
			if (isUpdateLinkEager)
				copyNavAttributes(entity);

		} catch (Exception e) {
			// Failures in conversion and in eager link creation are both wrapped here, so callers
			// see CommonClientRuntimeException for either.
			throw new CommonClientRuntimeException(e);
		} finally {
			stopTimer();
			printTimerResults();
			// addedEntity is null when conversion failed; the private overload then hands the hook
			// a one-element list holding null.
			handleInboundEntity(addedEntity);
			clearThreadLocals();
		}
		return addedEntity;
	}

	@Override
	public T create(EntityContainer entityContainer) {
		// Creation from an EntityContainer is not offered by this client.
		throw new OsaRuntimeException("Not implemented");
	}

	@Override
	public void update(T entity) {
		// PATCH is the default update method.
		update(entity, UpdateMethod.PATCH);
	}

	@Override
	public void update(T entity, UpdateMethod updateMethod) {
		initTimer(
				new OsaTimer(String.format("Client execute [updateEntity] request for EntitySet: %s", getName()), LOG));
		// updateEntityRequest also calls the outbound hook with an HTTP method named after
		// updateMethod.
		final UpdateEntityRequest request = updateEntityRequest(entity, updateMethod);

		try {
			((UpdateEntityRequestWrapper) request.getWrappedRequest()).execute();

			// Links are created only after the update call succeeds; a failure here propagates,
			// but the finally block still cleans up.
			if (isUpdateLinkEager) {
				copyNavAttributes(entity);
			}
		} finally {
			afterServiceCall();
			stopTimer();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
		}
	}

	@Override
	public T merge(T entity) {
		// Both merge overloads always throw.
		throw new OsaRuntimeException("Not supported in OData v3");
	}

	@Override
	public T merge(T entity, UpdateMethod updateMethod) {
		throw new OsaRuntimeException("Not supported in OData v3");
	}

	public EntityCollection<T> getEntities() {
		// When no query is given, an empty V3 QueryBuilder is used and the set's own entity class
		// is the target.
		return getEntities(getEntityClass(), new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	public <U extends T> EntityCollection<U> getEntities(Class<U> derivedClass) {
		return getEntities(derivedClass, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	public EntityCollection<T> getEntities(QueryBuilder queryBuilder) {
		return getEntities(getEntityClass(), queryBuilder);
	}

	public <U extends T> EntityCollection<U> getEntities(Class<U> derivedClass, QueryBuilder queryBuilder) {
		initTimer(new OsaTimer("Client execute [getEntities] request for EntitySet: " + getName(), LOG));
		// GET sends no payload, so the outbound hook receives an empty list.
		handleOutboundEntity((List<? extends ODataType>) new ArrayList<U>(), ODataHttpMethod.GET);
		// Custom headers must be set on queryBuilder before the RequestBuilder is created from it,
		// so that they reach the request.
		setCustomHeaders(queryBuilder);

		EntityCollection<U> entityCollection = new EntityCollection<>();
		List<U> entityList = new ArrayList<>();
		OEntityCollection<org.odata4j.core.OEntity> oEntityCollection = null;

		String derivedType = null;
		// derivedType stays null when querying the base class. Otherwise it holds the OData type
		// name of derivedClass, which restricts the query to that type.
		if (!getEntityClass().equals(derivedClass)) {
			derivedType = Utils.getODataTypeName(derivedClass);
		}

		try {
			RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
			final GetEntitiesRequestWrapper<org.odata4j.core.OEntity> wrappedRequest = (GetEntitiesRequestWrapper<org.odata4j.core.OEntity>) requestBuilder
					.getEntitiesRequest(consumerFactory, getName(), derivedType).getWrappedRequest();
			oEntityCollection = wrappedRequest.executeQuery();
		} catch (Exception e) {
			stopTimer();
			printTimerResults();
			handleInboundEntity((List<? extends ODataType>) entityList);
			clearThreadLocals();
			throw e;
		} finally {
			afterServiceCall();
		}

		startTimer("Client convert OData object to OSA object");
		Enumerable<org.odata4j.core.OEntity> entities = oEntityCollection.getEntities();
		String typeName = "";
		try {
			for (org.odata4j.core.OEntity entity : entities) {
				typeName = entity.getEntityType().getName();
				// With a derived type, every row converts to that name. Otherwise each row uses
				// its own type, so a mixed feed holding "Sales.Order" and "Sales.RushOrder"
				// converts each row to its own class.
				String fqName = derivedType != null ? derivedType
						: (entity.getEntityType().getNamespace() + "." + typeName);
				entityList.add((U) oDataConverter.fromOEntity(entity, fqName, validateResponse));
			}
		} catch (Exception e) {
			// typeName is updated before each conversion, so the message names the type of the row
			// that failed.
			throw new OsaRuntimeException(Utils.formatErrorMessage("Failed convert entity: [",
					new Object[] { typeName, "]", e }), e);
		} finally {
			stopTimer();
			printTimerResults();
			handleInboundEntity((List<? extends ODataType>) entityList);
			clearThreadLocals();
		}

		entityCollection.setEntities(entityList);
		// The next link and the count are copied only when the server sent them; the count is
		// narrowed to int with intValue.
		if (oEntityCollection.getNext() != null)
			entityCollection.setNext(oEntityCollection.getNext());
		if (oEntityCollection.getCount() != null)
			entityCollection.setCount(oEntityCollection.getCount().intValue());

		return entityCollection;
	}

	public TrackingChangesCollection<T> getEntitiesTrackingChanges(String deltaToken) {
		// Change tracking is not available; both overloads always throw.
		throw new OsaRuntimeException("Not implemented");
	}

	public TrackingChangesCollection<T> getEntitiesTrackingChanges(String deltaToken, QueryBuilder queryBuilder) {
		throw new OsaRuntimeException("Not implemented");
	}

	@Override
	public T getEntity(String id) {
		// The overloads fill in the set's entity class and an empty V3 query, then delegate to the
		// four-argument form.
		return getEntity(getEntityClass(), id, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	@Override
	public <U extends T> U getEntity(Class<U> derivedClass, String id) {
		return getEntity(derivedClass, id, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	@Override
	public T getEntity(String id, QueryBuilder queryBuilder) {
		return getEntity(getEntityClass(), id, queryBuilder);
	}

	@Override
	public <U extends T> U getEntity(Class<U> derivedClass, String id, QueryBuilder queryBuilder) {
		U entity = null;
		initTimer(new OsaTimer(String.format("Client execute [getEntity] request for Entity: %s(%s)",
				getName(), id), LOG));

		// An empty list tells the outbound hook that this GET has no payload.
		handleOutboundEntity((List<? extends ODataType>) new ArrayList<U>(), ODataHttpMethod.GET);
		org.odata4j.core.OEntity oEntity = null;
		try {
			// getEntityRequest applies setCustomHeaders, resolves the derived type and encodes the
			// id.
			final GetEntityRequestWrapper<org.odata4j.core.OEntity> wrappedRequest = (GetEntityRequestWrapper<org.odata4j.core.OEntity>) getEntityRequest(
					derivedClass, id, queryBuilder).getWrappedRequest();
			oEntity = wrappedRequest.execute();
			// This stops only the request measurement; convertOEntity starts its own timer for the
			// conversion step.
			stopTimer();
		} catch (Exception e) {
			stopTimer();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
			throw e;
		} finally {
			afterServiceCall();
		}
		// The service may return no entity. convertOEntity then returns null, so this method
		// returns null instead of throwing.
		if (oEntity != null)
			LOG.debug("getEntity() returned: {}", oEntity.getEntityType().getFullyQualifiedTypeName());

		try {
			entity = (U) convertOEntity(oEntity);
		} finally {
			printTimerResults();
			// The inbound hook always runs, receiving the converted entity or a list holding null.
			handleInboundEntity(entity);
			clearThreadLocals();
		}
		return entity;
	}

	/**
	 * Deletes entity with the specified Id by deleteEntityRequest.
	 *
	 * @param id String.
	 */
	public void delete(String id) {
		delete(getEntityClass(), id);
	}

	/**
	 * Deletes entity with the specified Id by deleteEntityRequest. Each class
	 * representing OData entity must have 'Id' property.
	 *
	 * @param derivedClass Class of the entity that needs to be deleted.
	 * @param id Identifier of the entity that needs to be deleted.
	 */
	public <U extends T> void delete(Class<U> derivedClass, String id) {
		// Unlike the other timer labels, this one uses the Java class name of derivedClass rather
		// than the entity set name.
		initTimer(new OsaTimer(
				String.format("Client execute [deleteEntity] request for Entity: %s(%s)", derivedClass.getName(), id),
				LOG));
		handleOutboundEntity((ODataType) null, ODataHttpMethod.DELETE);
		try {
			// A fresh OData3 query with no options is used, because deletion takes no query
			// parameters.
			RequestBuilder requestBuilder = new RequestBuilder(new QueryBuilder.BuilderOData3().build());
			String derivedType = null;
			// A derived class adds its OData type name to the delete target; the base class leaves
			// derivedType null.
			if (!derivedClass.equals(getEntityClass())) {
				derivedType = Utils.getODataTypeName(derivedClass);
			}
			((DeleteEntityRequestWrapper) requestBuilder.deleteEntityRequest(consumerFactory, getName(),
					Utils.encode(id, isUrlDoubleEscape), derivedType).getWrappedRequest()).execute();
		} finally {
			afterServiceCall();
			stopTimer();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
		}
	}

	/**
	 * Deletes entity with the specified Id using deleteEntity ODataConsumer.
	 *
	 * @param entity Entity representing an OData entity that needs to be
	 *                deleted.
	 */
	public void delete(T entity) {
		// The label names the entity set resolved from the entity's runtime class, together with
		// its current id.
		initTimer(new OsaTimer(
				String.format("Client execute [deleteEntity] request for Entity: %s(%s)",
						getEntitySetName(entity), entity.getId()), LOG));
		handleOutboundEntity((ODataType) null, ODataHttpMethod.DELETE);
		try {
			// The consumer is built with the subclass's extra headers, and the feed mapping comes
			// from the entity's class and mapped namespace.
			consumerFactory.getConsumer(getExtraHeaders())
					.deleteEntity(getName(), getFeedCustomizationMapping(entity),
							Utils.encode(entity.getId(), isUrlDoubleEscape)).execute();
		} finally {
			afterServiceCall();
			stopTimer();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
		}
	}

	/**
	 * returns count of ODataEntity using getCOuntRequest.
	 *
	 * @return Integer - number of entities.
	 */
	public Integer getCount() {
		// Each overload fills in the base class or an empty V3 query, then delegates to the full
		// form.
		return getCount(getEntityClass(), new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	/**
	 * returns count of ODataEntity using getCOuntRequest.
	 *
	 * @return Integer - number of entities.
	 */
	public <U extends T> Integer getCount(Class<U> derivedClass) {
		return getCount(derivedClass, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	/**
	 * returns count of ODataEntity using getCOuntRequest.
	 *
	 * @return Integer - number of entities.
	 */
	public Integer getCount(QueryBuilder queryBuilder) {
		return getCount(getEntityClass(), queryBuilder);
	}

	/**
	 * returns count of ODataEntity using getCOuntRequest.
	 *
	 * @return Integer - number of entities.
	 */
	public <U extends T> Integer getCount(Class<U> derivedClass, QueryBuilder queryBuilder) {
		initTimer(new OsaTimer(String.format("Client execute [getCount] request for EntitySet: %s",
				getName()), LOG));
		Integer count = null;
		// Counting sends no payload, so the outbound hook receives an empty list.
		handleOutboundEntity((List<? extends ODataType>) new ArrayList<U>(), ODataHttpMethod.GET);
		setCustomHeaders(queryBuilder);
		try {
			RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);

			String derivedType = null;
			if (!derivedClass.equals(getEntityClass())) {
				derivedType = Utils.getODataTypeName(derivedClass);
			}

			// The count is whatever the wrapped count request returns; it is returned only after
			// cleanup.
			count = ((GetCountRequestWrapper) requestBuilder
					.getCountRequest(consumerFactory, getName(), derivedType, isUrlDoubleEscape)
					.getWrappedRequest()).execute();
		} finally {
			afterServiceCall();
			stopTimer();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
		}
		return count;
	}

	public Integer getCountTrackingChanges(String deltaToken) {
		throw new OsaRuntimeException("Not implemented");
	}

	public Integer getCountTrackingChanges(String deltaToken, QueryBuilder queryBuilder) {
		throw new OsaRuntimeException("Not implemented");
	}

	/**
	 * Returns request for creation entity using wrapped builder default
	 * operations.
	 *
	 * @param entity Entity representing an OData entity that needs to be
	 *                created.
	 * @return Request for creation entity
	 */
	@Override
	public CreateEntityRequest createEntityRequest(T entity) {
		// Builds but does not execute the request, and starts no timer and calls no hook; create()
		// does those around it.
		final QueryBuilder query = new QueryBuilder.Builder(ODataVersion.V3).build();
		setCustomHeaders(query);
		RequestBuilder requestBuilder = new RequestBuilder(query);
		CreateEntityRequest request = requestBuilder.createEntityRequest(consumerFactory, getName(),
				getFeedCustomizationMapping(entity));
		// The OCreateRequest is wrapped so that buildORequest can add properties through the
		// interface it shares with update requests.
		buildORequest(entity, new OCreateRequestWrapper((OCreateRequest<org.odata4j.core.OEntity>) request.getWrappedRequest()));
		return request;
	}

	/**
	 * Returns request for updating entity using wrapped builder default
	 * operations.
	 *
	 * @param entity Entity representing an OData entity that needs to be
	 *                updated.
	 * @return Request for update entity
	 */
	@Override
	public UpdateEntityRequest updateEntityRequest(T entity) {
		// Defaults to PATCH, like update(T).
		return updateEntityRequest(entity, UpdateMethod.PATCH);
	}

	/**
	 * Returns request for updating entity using wrapped builder default
	 * operations.
	 *
	 * @param entity Entity representing an OData entity that needs to be
	 *                updated.
	 * @return Request for update entity
	 */
	@Override
	public UpdateEntityRequest updateEntityRequest(T entity, UpdateMethod updateMethod) {
		// The enum name is mapped across, so PATCH becomes ODataHttpMethod.PATCH. A name that has
		// no matching constant makes valueOf throw IllegalArgumentException.
		handleOutboundEntity(entity, ODataHttpMethod.valueOf(updateMethod.name()));
		final QueryBuilder query = new QueryBuilder.Builder(ODataVersion.V3).build();
		setCustomHeaders(query);
		RequestBuilder requestBuilder = new RequestBuilder(query);
		org.odata4j.core.OEntity oEntity = null;
		// For PUT, a base OEntity is built from the resolved set, type and key, with empty
		// property and link lists, and handed to the builder. Other methods pass null.
		if (updateMethod == UpdateMethod.PUT) {
			// Build full object
			final EdmEntityType edmEntityType = oDataConverter.resolveEdmEntityType(entity);
			oEntity = OEntities.create(oDataConverter.resolveEdmEntitySet(entity), edmEntityType,
					oDataConverter.toOEntityKey(entity, isUrlDoubleEscape), new ArrayList<OProperty<?>>(),
					new ArrayList<OLink>());
		}
		// The id here goes through Utils.encodeId, not the flag-driven Utils.encode that the other
		// methods use.
		UpdateEntityRequest request = requestBuilder.updateEntityRequest(consumerFactory, getName(),
				getFeedCustomizationMapping(entity), Utils.encodeId(entity.getId()), isMergeRequest, oEntity);
		// The entity's non-null attributes are added to the modify request after it has been
		// built.
		buildORequest(entity, new OModifyRequestWrapper((org.odata4j.core.OModifyRequest<org.odata4j.core.OEntity>) request.getWrappedRequest()));
		return request;
	}

	/**
	 * Returns request for deletion entity using wrapped builder default
	 * operations.
	 *
	 * @param id Identifier of the entity that needs to be deleted.
	 * @return Request for deletion entity
	 */
	public DeleteEntityRequest deleteEntityRequest(String id) {
		// Targets the set's own entity class.
		return deleteEntityRequest(getEntityClass(), id);
	}

	/**
	 * Returns request for deletion entity using wrapped builder default
	 * operations.
	 *
	 * @param derivedClass Class of the entity that needs to be deleted.
	 * @param id Identifier of the entity that needs to be deleted.
	 * @return Request for deletion entity
	 */
	public <U extends T> DeleteEntityRequest deleteEntityRequest(Class<U> derivedClass, String id) {
		final QueryBuilder query = new QueryBuilder.Builder(ODataVersion.V3).build();
		setCustomHeaders(query);
		RequestBuilder requestBuilder = new RequestBuilder(query);
		String derivedType = null;
		// derivedType stays null for the base class.
		if (!derivedClass.equals(getEntityClass())) {
			derivedType = Utils.getODataTypeName(derivedClass);
		}
		return requestBuilder.deleteEntityRequest(consumerFactory, getName(),
				Utils.encode(id, isUrlDoubleEscape), derivedType);
	}

	/**
	 * Returns request for deletion entity using wrapped builder default
	 * operations.
	 *
	 * @param entity Entity representing an OData entity that needs to be
	 *                deleted.
	 * @return Request for deletion entity
	 */
	public DeleteEntityRequest deleteEntityRequest(T entity) {
		// Uses only the entity's id, so the request always targets the base class whatever the
		// entity's runtime class is.
		return deleteEntityRequest(entity.getId());
	}

	/**
	 * Returns request for getting entity by id using wrapped builder default
	 * operations.
	 *
	 * @param id Identifier of the entity
	 * @return Request for getting entity
	 */
	public GetEntityRequest<T> getEntityRequest(String id) {
		// The overloads supply the base class and/or an empty V3 query.
		return getEntityRequest(getEntityClass(), id, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	/**
	 * Returns request for getting entity by id using wrapped builder default
	 * operations.
	 *
	 * @param id Identifier of the entity
	 * @return Request for getting entity
	 */
	public <U extends T> GetEntityRequest<U> getEntityRequest(Class<U> derivedClass, String id) {
		return getEntityRequest(derivedClass, id, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	/**
	 * Returns request for getting entity by id using wrapped builder default
	 * operations.
	 *
	 * @param id Identifier of the entity
	 * @return Request for getting entity
	 */
	public GetEntityRequest<T> getEntityRequest(String id, QueryBuilder queryBuilder) {
		return getEntityRequest(getEntityClass(), id, queryBuilder);
	}

	/**
	 * Returns request for getting entity by id using wrapped builder default
	 * operations.
	 *
	 * @param id Identifier of the entity
	 * @return Request for getting entity
	 */
	public <U extends T> GetEntityRequest<U> getEntityRequest(Class<U> derivedClass, String id, QueryBuilder queryBuilder) {
		// setCustomHeaders changes the caller's queryBuilder, and the builder then reads the
		// updated state.
		setCustomHeaders(queryBuilder);
		RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
		String derivedType = null;
		if (!derivedClass.equals(getEntityClass())) {
			derivedType = Utils.getODataTypeName(derivedClass);
		}
		// The encoded id is passed together with the double-escape flag, so the builder can treat
		// the key the same way.
		GetEntityRequest<U> entityRequest = requestBuilder.getEntityRequest(consumerFactory, getName(),
				derivedType, Utils.encode(id, isUrlDoubleEscape), isUrlDoubleEscape);
		return entityRequest;
	}

	/**
	 * Returns request for getting entities using wrapped builder default
	 * operations.
	 *
	 * @return Request for getting entities
	 */
	public GetEntitiesRequest<T> getEntitiesRequest() {
		// The overloads default to the base class and/or an empty V3 query.
		return getEntitiesRequest(getEntityClass(), new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	/**
	 * Returns request for getting entities using wrapped builder default
	 * operations.
	 *
	 * @return Request for getting entities
	 */
	public <U extends T> GetEntitiesRequest<U> getEntitiesRequest(Class<U> derivedClass) {
		return getEntitiesRequest(derivedClass, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	/**
	 * Returns request for getting entities using wrapped builder default
	 * operations.
	 *
	 * @return Request for getting entities
	 */
	public GetEntitiesRequest<T> getEntitiesRequest(QueryBuilder queryBuilder) {
		return getEntitiesRequest(getEntityClass(), queryBuilder);
	}

	/**
	 * Returns request for getting entities using wrapped builder default
	 * operations.
	 *
	 * @return Request for getting entities
	 */
	public <U extends T> GetEntitiesRequest<U> getEntitiesRequest(Class<U> derivedClass, QueryBuilder queryBuilder) {
		// Custom headers go onto the query before the builder copies it.
		setCustomHeaders(queryBuilder);
		RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
		String derivedType = null;
		if (!derivedClass.equals(getEntityClass())) {
			derivedType = Utils.getODataTypeName(derivedClass);
		}
		return requestBuilder.getEntitiesRequest(consumerFactory, getName(), derivedType);
	}

	/**
	 * Returns request for getting entities count using wrapped builder default
	 * operations.
	 *
	 * @return Request for getting entities count
	 */
	public GetCountRequest getCountRequest() {
		// The overloads default to the base class and/or an empty V3 query.
		return getCountRequest(getEntityClass(), new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	/**
	 * Returns request for getting entities count using wrapped builder default
	 * operations.
	 *
	 * @return Request for getting entities count
	 */
	public GetCountRequest getCountRequest(QueryBuilder queryBuilder) {
		return getCountRequest(getEntityClass(), queryBuilder);
	}

	/**
	 * Returns request for getting entities count using wrapped builder default
	 * operations.
	 *
	 * @return Request for getting entities count
	 */
	public <U extends T> GetCountRequest getCountRequest(Class<U> derivedClass) {
		return getCountRequest(derivedClass, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	/**
	 * Returns request for getting entities count using wrapped builder default
	 * operations.
	 *
	 * @return Request for getting entities count
	 */
	public <U extends T> GetCountRequest getCountRequest(Class<U> derivedClass, QueryBuilder queryBuilder) {
		setCustomHeaders(queryBuilder);
		RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
		String derivedType = null;
		if (!derivedClass.equals(getEntityClass())) {
			derivedType = Utils.getODataTypeName(derivedClass);
		}
		// The flag is passed along so the builder can build the count URL consistently with the
		// entity URLs.
		return requestBuilder.getCountRequest(consumerFactory, getName(), derivedType, isUrlDoubleEscape);
	}

	/**
	 * Returns request for getting stream using wrapped builder default
	 * operations.
	 *
	 * @param id Identifier of the entity with the media stream
	 * @return Request for getting entity with the media stream
	 */
	public GetStreamRequest<T> getStreamRequest(String id) {
		// Uses an empty V3 query.
		return getStreamRequest(id, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	/**
	 * Returns request for getting stream using wrapped builder default
	 * operations.
	 *
	 * @param id Identifier of the entity with the media stream
	 * @return Request for getting entity with the media stream
	 */
	public GetStreamRequest<T> getStreamRequest(String id, QueryBuilder queryBuilder) {
		setCustomHeaders(queryBuilder);
		RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
		// The id is encoded before it is placed into the stream request path.
		GetStreamRequest<T> getStreamRequest = requestBuilder.getStreamRequest(consumerFactory, getName(),
				Utils.encode(id, isUrlDoubleEscape), isUrlDoubleEscape);
		// Passing true makes the query's media type the Accept header, not the Content-Type.
		setBatchableRequestCustomHeaders(getStreamRequest, queryBuilder, true);
		return getStreamRequest;
	}

	@Override
	public CreateStreamRequest<T> createStreamRequest(T entity, InputStream stream) {
		// The four stream create/update request builders always throw NotImplementedException.
		throw new NotImplementedException();
	}

	@Override
	public CreateStreamRequest<T> createStreamRequest(T entity, InputStream stream, QueryBuilder queryBuilder) {
		throw new NotImplementedException();
	}

	public UpdateStreamRequest<T> updateStreamRequest(String id, InputStream stream) {
		throw new NotImplementedException();
	}

	public UpdateStreamRequest<T> updateStreamRequest(String id, InputStream stream, QueryBuilder queryBuilder) {
		throw new NotImplementedException();
	}

	/**
	 * Returns stream for getting entity as stream by id using wrapped builder
	 * default operations.
	 *
	 * @param id Identifier of the entity
	 * @return InputStream containing entity content
	 */
	public InputStream getEntityAsStream(String id) {
		// Uses an empty V3 query.
		return getEntityAsStream(id, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	/**
	 * Returns stream for getting entity as stream by id using wrapped builder
	 * default operations.
	 *
	 * @param id Identifier of the entity
	 * @return InputStream containing entity content
	 */
	public InputStream getEntityAsStream(String id, QueryBuilder queryBuilder) {
		initTimer(new OsaTimer(
				String.format("Client execute [getEntityAsStream] request for EntitySet: %s",
						getName()), LOG));
		// A null entity means the outbound hook receives a one-element list holding null.
		handleOutboundEntity((ODataType) null, ODataHttpMethod.GET);
		setCustomHeaders(queryBuilder);
		InputStream stream = null;
		try {
			RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
			// The stream query is built and its stream is fetched in the same step.
			stream = requestBuilder
					.getStreamQuery(consumerFactory, getName(), Utils.encode(id, isUrlDoubleEscape), isUrlDoubleEscape)
					.getStream();
		} finally {
			// Here the timer stops before afterServiceCall, the reverse of the entity operations;
			// both run whether or not the call throws.
			stopTimer();
			afterServiceCall();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
		}
		return stream;
	}

	/**
	 * Returns wrapper for getting entity as stream by id using wrapped builder
	 * default operations.
	 *
	 * @param id Identifier of the entity
	 * @return MediaStreamWrapper containing entity content
	 */
	public MediaStreamWrapper getStream(String id) {
		// Uses an empty V3 query.
		return getStream(id, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	/**
	 * Returns wrapper for getting entity as stream by id using wrapped builder
	 * default operations.
	 *
	 * @param id Identifier of the entity
	 * @return MediaStreamWrapper containing entity content
	 */
	public MediaStreamWrapper getStream(String id, QueryBuilder queryBuilder) {
		MediaStreamWrapper mediaEntity = null;
		initTimer(new OsaTimer(
				String.format("Client execute [getEntityAsStream] request for EntitySet: %s",
						getName()), LOG));
		handleOutboundEntity((ODataType) null, ODataHttpMethod.GET);
		setCustomHeaders(queryBuilder);
		try {
			RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
			mediaEntity = requestBuilder
					.getStreamQuery(consumerFactory, getName(), Utils.encode(id, isUrlDoubleEscape), isUrlDoubleEscape)
					.getMediaEntity();
			// The wrapper records the caller's unencoded id, not the encoded form used in the URL.
			mediaEntity.setEntityId(id);
		} finally {
			stopTimer();
			afterServiceCall();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
		}
		return mediaEntity;
	}

	/**
	 * Saves entity (as HttpPost or HttpPut). Based on
	 * entity.getId() value method will call saveEntityAsStream or
	 * updateStream from Consumer.
	 *
	 * @param entity Entity.
	 * @param stream InputStream.
	 * @return {@link MediaStreamContext} containing id of the created or
	 *         updated media entity, mediaEntityTag and mediaType (if possible)
	 */
	@Override
	public MediaStreamContext saveEntityAsStream(T entity, InputStream stream) {
		// Without a query, the stream is sent as application/octet-stream.
		return saveEntityAsStream(entity, stream,
				new QueryBuilder.BuilderOData3().mediaType("application/octet-stream").build());
	}

	/**
	 * Saves entity (as HttpPost or HttpPut). Based on
	 * entity.getId() value method will call saveEntityAsStream or
	 * updateStream from Consumer.
	 *
	 * @param entity Entity.
	 * @param stream InputStream.
	 * @param queryBuilder Custom headers for operation.
	 * @return {@link MediaStreamContext} containing id of the created or
	 *         updated media entity, mediaEntityTag and mediaType (if possible)
	 */
	@Override
	public MediaStreamContext saveEntityAsStream(T entity, InputStream stream, QueryBuilder queryBuilder) {
		MediaStreamContext result = new MediaStreamContext();
		setCustomHeaders(queryBuilder);
		try {
			// POST is reported to the hook on both paths, including when an existing stream is
			// updated.
			handleOutboundEntity(entity, ODataHttpMethod.POST);
			boolean isNewStream = false;
			String methodName = "updateStream";
			// A null or empty id selects creation. For example, id "" goes to addStream, while id
			// "42" goes to updateStream.
			if (entity.getId() == null || entity.getId().isEmpty()) {
				isNewStream = true;
				methodName = "addStream";
			}
			// The timer is started after the outbound hook, so the hook's time is not measured.
			initTimer(new OsaTimer(
					String.format("Client execute [%s] request for EntitySet: %s", methodName, getEntitySetName(entity)),
					LOG));
			// The query's own header map is changed in place. Content-Type is written first and
			// the extra headers are merged afterwards, so an extra header named Content-Type
			// replaces it.
			final Map<String, String> customHeaders = queryBuilder.getCustomHeaders();
			String contentType = queryBuilder.getMediaType();
			if (contentType == null)
				contentType = "application/octet-stream";
			customHeaders.put("Content-Type", contentType);
			customHeaders.putAll(getExtraHeaders());

			if (isNewStream) {
				// The consumer receives the merged headers, and the encoded id is passed even
				// though it is null or empty on this path.
				SaveStreamRequestWrapper request = consumerFactory.getConsumer(customHeaders)
						.saveEntityAsStream(getName(), getFeedCustomizationMapping(entity),
								Utils.encode(entity.getId(), isUrlDoubleEscape), stream);
				// The save request is handled as a create request, so the entity's attribute
				// properties are added next to the stream.
				buildORequest(entity, new OCreateRequestWrapper((OCreateRequest<org.odata4j.core.OEntity>) request));
				org.odata4j.core.OEntity oEntity = (org.odata4j.core.OEntity) request.execute();

				Object id = null;
				// The server may return only the Id value instead of the full entity
				if (oEntity.getEntityKey() == null) {
					OProperty<?> oPropertyId = oEntity.getProperty("Id");
					if (oPropertyId != null) {
						id = oPropertyId.getValue();
					}
				} else {
					// With a key present, the Id is the key's value (a string key without its
					// quotes), decoded before it is stored.
					id = oEntity.getEntityKey().asSingleValue();
				}
				// Throws when neither the key nor an Id property yielded a value; the finally
				// block still cleans up.
				if (id == null) {
					throw new OsaRuntimeException("Returned resource entity contains Id = null.");
				}

				// The decoded value is stored back into the caller's entity and into the result.
				entity.setId((String) Utils.decode(id));
				result.setEntityId(entity.getId());
				// Both media properties are looked up by name with firstOrNull, so a missing one
				// leaves that field of the result unset.
				OProperty<?> property = Enumerable.create(oEntity.getProperties()).firstOrNull(OPredicates.propertyNameEquals("MediaContentType"));
				if (property != null)
					result.setMediaType((String) property.getValue());
				property = Enumerable.create(oEntity.getProperties()).firstOrNull(OPredicates.propertyNameEquals("MediaEntityTag"));
				if (property != null)
					result.setMediaEntityTag((String) property.getValue());
			} else {
				// Updating keeps the entity's existing id, and the result carries no media type or
				// entity tag.
				consumerFactory.getConsumer(customHeaders).updateStream(getName(),
						getFeedCustomizationMapping(entity), Utils.encode(entity.getId(), isUrlDoubleEscape), stream)
						.execute();
				result.setEntityId(entity.getId());
			}
		} finally {
			stopTimer();
			afterServiceCall();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
		}
		return result;
	}

	public CreateEntityRequest createEntityRequest(EntityContainer entityContainer) {
		// Bind-style creation and update through EntityContainer are not supported for V3.
		throw new NotSupportedException(BIND_NOT_SUPPORTED);
	}

	public UpdateEntityRequest updateEntityRequest(EntityContainer entityContainer) {
		throw new NotSupportedException(BIND_NOT_SUPPORTED);
	}

	public UpdateEntityRequest updateEntityRequest(EntityContainer entityContainer, UpdateMethod updateMethod) {
		throw new NotSupportedException(BIND_NOT_SUPPORTED);
	}

	/**
	 * Updates the media stream of the entity with the specified Id using
	 * updateStream method.
	 *
	 * @param id Identifier of the entity.
	 * @param stream InputStream.
	 * @return {@link MediaStreamContext} containing id of the updated media
	 *         entity and mediaType
	 */
	public MediaStreamContext updateStream(String id, InputStream stream) {
		// The media type defaults to application/octet-stream.
		return updateStream(id, stream, new QueryBuilder.BuilderOData3().mediaType("application/octet-stream").build());
	}

	/**
	 * Updates the media stream of the entity with the specified Id using
	 * updateStream method.
	 *
	 * @param id Identifier of the entity.
	 * @param stream InputStream.
	 * @param queryBuilder Custom headers for operation.
	 * @return {@link MediaStreamContext} containing id of the updated media
	 *         entity and mediaType
	 */
	public MediaStreamContext updateStream(String id, InputStream stream, QueryBuilder queryBuilder) {
		MediaStreamContext result = new MediaStreamContext();
		setCustomHeaders(queryBuilder);
		// PUT is reported to the hook with no entity.
		handleOutboundEntity((ODataType) null, ODataHttpMethod.PUT);
		try {
			initTimer(new OsaTimer(
					String.format("Client execute updateStream request for EntitySet: %s", getName()), LOG));
			final Map<String, String> customHeaders = queryBuilder.getCustomHeaders();
			String contentType = queryBuilder.getMediaType();
			if (contentType == null)
				contentType = "application/octet-stream";
			customHeaders.put("Content-Type", contentType);
			customHeaders.putAll(getExtraHeaders());
			// There is no entity here, so no feed customization mapping is passed.
			consumerFactory.getConsumer(customHeaders).updateStream(getName(), null,
					Utils.encode(id, isUrlDoubleEscape), stream).execute();
			result.setEntityId(id);
			// The reported media type is the Content-Type that was sent, not a value read back
			// from the server.
			result.setMediaType(contentType);
		} finally {
			stopTimer();
			afterServiceCall();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
		}
		return result;
	}

	public void deleteStream(String id) {
		// Stream deletion is not implemented; both overloads always throw.
		throw new NotImplementedException();
	}

	public void deleteStream(String id, QueryBuilder query) {
		throw new NotImplementedException();
	}

	protected AbstractEntity loadLink(AbstractEntity forEntity, String linkName) {
		// Uses an empty V3 query.
		return loadLink(forEntity, linkName, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	protected <U> AbstractEntity loadLink(Class<U> entityClass, String entityId, String linkName) {
		return loadLink(entityClass, entityId, linkName, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	protected AbstractEntity loadLink(AbstractEntity forEntity, String linkName, QueryBuilder queryBuilder) {
		// Passes the entity's runtime class, so a subclass instance adds its derived-type segment
		// to the path.
		return loadLink(forEntity.getClass(), forEntity.getId(), linkName, queryBuilder);
	}

	protected <U> AbstractEntity loadLink(Class<U> entityClass, String entityId, String linkName,
			QueryBuilder queryBuilder) {
		AbstractEntity entity = null;

		initTimer(new OsaTimer(
				String.format("Client execute [loadLink: %s] request for EntitySet: %s", linkName, getName()), LOG));
		// The key is built from the set name and the encoded id; its string form becomes part of
		// the relative path.
		OEntityKey key = OEntityKey.create(getName(), Utils.encode(entityId, isUrlDoubleEscape));
		org.odata4j.core.OEntity oEntity = null;
		handleOutboundEntity((List<? extends ODataType>) new ArrayList<U>(), ODataHttpMethod.GET);
		try {
			RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
			// The segment is "" for the base class. Otherwise it is the type name plus "/"; for
			// example, "Sales.RushOrder" gives "Orders" + key + "/Sales.RushOrder/Customer" for
			// link "Customer".
			String derivedType = "";
			if (!entityClass.equals(getEntityClass())) {
				derivedType = Utils.getODataTypeName(entityClass) + "/";
			}
			oEntity = (org.odata4j.core.OEntity) requestBuilder.getRelatedEntityQuery(consumerFactory,
					OLinks.relatedEntity("", "", getName() + key + "/" + derivedType + linkName)).execute();
			stopTimer();
		} catch (Exception e) {
			stopTimer();
			printTimerResults();
			// On failure, the inbound hook receives a list holding null before the exception is
			// rethrown.
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
			throw e;
		} finally {
			afterServiceCall();
		}

		try {
			// convertOEntity returns null when the navigation target is absent, so the method
			// returns null.
			entity = convertOEntity(oEntity);
		} finally {
			printTimerResults();
			handleInboundEntity(entity);
			clearThreadLocals();
		}
		return entity;
	}

	protected <U> EntityCollection<? extends AbstractEntity> loadLinkList(Class<U> entityClass, String entityId,
			String linkName) {
		// Uses an empty V3 query.
		return loadLinkList(entityClass, entityId, linkName, new QueryBuilder.Builder(ODataVersion.V3).build());
	}

	protected <U> EntityCollection<? extends AbstractEntity> loadLinkList(Class<U> entityClass, String entityId,
			String linkName, QueryBuilder queryBuilder) {
		initTimer(new OsaTimer(String.format("Client execute [loadLinks: %s] request for EntitySet: %s", linkName,
				getName()), LOG));
		EntityCollection<AbstractEntity> entityCollection = new EntityCollection<>();
		// Unlike loadLink, this method applies the custom headers to the query before building it.
		setCustomHeaders(queryBuilder);
		List<AbstractEntity> resultList = new ArrayList<>();
		OEntityKey key = OEntityKey.create(getName(), Utils.encode(entityId, isUrlDoubleEscape));
		OEntityCollection<org.odata4j.core.OEntity> oEntityCollection = null;
		handleOutboundEntity((List<? extends ODataType>) new ArrayList<U>(), ODataHttpMethod.GET);
		try {
			RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
			String derivedType = "";
			if (!entityClass.equals(getEntityClass())) {
				derivedType = Utils.getODataTypeName(entityClass) + "/";
			}
			oEntityCollection = requestBuilder.getRelatedEntitiesQuery(consumerFactory,
					OLinks.relatedEntities("", "", getName() + key + "/" + derivedType + linkName)).executeQuery();
			stopTimer();
		} catch (Exception e) {
			stopTimer();
			printTimerResults();
			// A null list is passed to the hook here, unlike the single-entity path, which passes
			// a list holding null.
			handleInboundEntity((List<? extends ODataType>) null);
			clearThreadLocals();
			throw e;
		} finally {
			afterServiceCall();
		}

		startTimer("Client convert OData object to OSA object");
		Enumerable<org.odata4j.core.OEntity> entities = oEntityCollection.getEntities();
		String fqName = "";
		try {
			for (org.odata4j.core.OEntity oEntity : entities) {
				// Each row converts to its own type name, which is also kept for the error message
				// if that row fails.
				fqName = oEntity.getEntityType().getNamespace() + "." + oEntity.getEntityType().getName();
				AbstractEntity result = (AbstractEntity) oDataConverter.fromOEntity(oEntity, fqName, validateResponse);
				resultList.add(result);
			}
		} catch (Exception e) {
			throw new OsaRuntimeException(Utils.formatErrorMessage("Failed convert entity: [", new Object[] { fqName, "]", e }), e);
		} finally {
			stopTimer();
			printTimerResults();
			handleInboundEntity((List<? extends ODataType>) resultList);
			clearThreadLocals();
		}

		entityCollection.setEntities(resultList);
		// Paging and count are copied only when present, as in getEntities.
		if (oEntityCollection.getNext() != null)
			entityCollection.setNext(oEntityCollection.getNext());
		if (oEntityCollection.getCount() != null)
			entityCollection.setCount(oEntityCollection.getCount().intValue());
		return entityCollection;
	}

	/**
	 * Links the entity fromId in this set to toId in toEntitySetName. A null toId sends a null
	 * target through to the consumer.
	 */
	protected void createLink(String fromId, String toId, String toEntitySetName, String linkName) {
		initTimer(new OsaTimer(
				String.format("Client execute [createLink: %s] request for EntitySet: %s", linkName, getName()), LOG));
		handleOutboundEntity((ODataType) null, ODataHttpMethod.PUT);
		try {
			OEntityId entityId = OEntityIds.create(getName(), Utils.encode(fromId, isUrlDoubleEscape));
			OEntityId toOEntity = null;
			if (toId != null) {
				toOEntity = OEntityIds.create(toEntitySetName, Utils.encode(toId, isUrlDoubleEscape));
			}
			// The consumer is built with the extra headers and executes one link request.
			consumerFactory.getConsumer(getExtraHeaders()).createLink(entityId, linkName, toOEntity).execute();
		} finally {
			afterServiceCall();
			stopTimer();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
		}
	}

	/**
	 * Same target resolution as createLink, but it issues an update of the named link.
	 */
	protected void updateLink(String fromId, String toId, String toEntitySetName, String linkName) {
		initTimer(new OsaTimer(
				String.format("Client execute [updateLink: %s] request for EntitySet: %s", linkName, getName()), LOG));
		handleOutboundEntity((ODataType) null, ODataHttpMethod.PUT);
		try {
			OEntityId entityId = OEntityIds.create(getName(), Utils.encode(fromId, isUrlDoubleEscape));
			OEntityId toOEntity = null;
			if (toId != null) {
				toOEntity = OEntityIds.create(toEntitySetName, Utils.encode(toId, isUrlDoubleEscape));
			}
			// odata4j's updateLink takes the target before the link name, unlike createLink and
			// deleteLink.
			consumerFactory.getConsumer(getExtraHeaders()).updateLink(entityId, toOEntity, linkName).execute();
		} finally {
			afterServiceCall();
			stopTimer();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
		}
	}

	/**
	 * A null toId passes a null target to deleteLink.
	 */
	protected void deleteLink(String fromId, String toId, String toEntitySetName, String linkName) {
		initTimer(new OsaTimer(
				String.format("Client execute [deleteLink: %s] request for EntitySet: %s", linkName, getName()), LOG));
		handleOutboundEntity((ODataType) null, ODataHttpMethod.DELETE);
		try {
			OEntityId entityId = OEntityIds.create(getName(), Utils.encode(fromId, isUrlDoubleEscape));
			OEntityId toOEntity = null;
			if (toId != null) {
				toOEntity = OEntityIds.create(toEntitySetName, Utils.encode(toId, isUrlDoubleEscape));
			}
			consumerFactory.getConsumer(getExtraHeaders()).deleteLink(entityId, linkName, toOEntity).execute();
		} finally {
			afterServiceCall();
			stopTimer();
			printTimerResults();
			handleInboundEntity((ODataType) null);
			clearThreadLocals();
		}
	}

	/**
	 * Sends one delete request per id, each with its own timer and cleanup. A failure stops the
	 * loop, and links already deleted stay deleted.
	 */
	protected void deleteLinks(String fromId, List<String> toIds, String toEntitySetName, String linkName) {
		for (String linkedEntityId : toIds) {
			deleteLink(fromId, linkedEntityId, toEntitySetName, linkName);
		}
	}

	/**
	 * Each entity's current id is used; from must already have an id.
	 */
	protected void deleteLinks(T from, List<? extends AbstractEntity> to, String toEntitySetName, String linkName) {
		for (AbstractEntity linkedEntityId : to) {
			deleteLink(from.getId(), linkedEntityId.getId(), toEntitySetName, linkName);
		}
	}

	/**
	 * Sends one create request per id; a failure leaves the earlier links in place.
	 */
	protected void addLinks(String fromId, List<String> toIds, String toEntitySetName, String linkName) {
		for (String linkedEntityId : toIds) {
			createLink(fromId, linkedEntityId, toEntitySetName, linkName);
		}
	}

	/**
	 * Used by copyNavAttributes; from.getId() must already be set.
	 */
	protected void addLinks(T from, List<? extends AbstractEntity> to, String toEntitySetName, String linkName) {
		for (AbstractEntity linkedEntity : to) {
			createLink(from.getId(), linkedEntity.getId(), toEntitySetName, linkName);
		}
	}

	/**
	 * Creates links for every non-null navigation attribute declared in the metadata of the
	 * entity's class and its superclasses.
	 */
	private void copyNavAttributes(T entity) {
		final BeanWrapperImpl impl = new BeanWrapperImpl(entity);
		List<EntityMetadata> entityMetadataList = new ArrayList<>();
		buildEntityMetadata(entity.getClass(), entityMetadataList);
		for (EntityMetadata metadata : entityMetadataList) {
			for (String navAttribute : metadata.getNavigationAttributes()) {
				// Attributes are read through Spring's BeanWrapper, so each name must have a
				// readable bean property.
				Object propertyValue = impl.getPropertyValue(navAttribute);
				TypeDescriptor typeDescriptor = impl.getPropertyTypeDescriptor(navAttribute);
				if (propertyValue != null) {
					List<AbstractEntity> toEntities;
					// A collection-typed value is cast to List, so it must be a List at runtime; a
					// Set would throw ClassCastException.
					if (typeDescriptor != null && typeDescriptor.isCollection()) {
						toEntities = (List<AbstractEntity>) propertyValue;
					} else {
						toEntities = new ArrayList<>(1);
						toEntities.add((AbstractEntity) propertyValue);
					}
					// Empty lists are skipped. The target set name comes from the first element's
					// class and is used for all elements.
					if (!toEntities.isEmpty()) {
						final String toEntitySetName = Utils.getLinkedEntitySetName(toEntities.get(0).getClass());
						// The link name is the attribute name with its first letter raised, so
						// "orderLines" becomes "OrderLines".
						addLinks(entity, toEntities, toEntitySetName, StringUtil.upperCaseFirst(navAttribute));
					}
				}
			}
		}
	}

	/**
	 * Copies the entity's non-null simple, enum and complex attributes into the request, then adds
	 * Id. Metadata levels are handled subclass first.
	 */
	private void buildORequest(AbstractEntity entity, ORequestWrapper<org.odata4j.core.OEntity> request) {
		// An empty QueryInfo backs the PropertyPathHelper that the converter needs when expanding
		// complex values.
		QueryInfo queryInfo = new QueryInfo();
		PropertyPathHelper pathHelper = new PropertyPathHelper(queryInfo);
		final BeanWrapperImpl impl = new BeanWrapperImpl(entity);
		List<EntityMetadata> entityMetadataList = new ArrayList<>();
		buildEntityMetadata(entity.getClass(), entityMetadataList);
		// The EDM type is resolved once; each attribute's EDM property is then found by its
		// capitalized name.
		EdmEntityType edmEntityType = oDataConverter.resolveEdmEntityType(entity);
		for (EntityMetadata metadata : entityMetadataList) {
			for (String simpleTypeAttribute : metadata.getSimpleAttributes()) {
				TypeDescriptor typeDescriptor = impl.getPropertyTypeDescriptor(simpleTypeAttribute);
				Object propertyValue = impl.getPropertyValue(simpleTypeAttribute);
				// Null attributes are left out of the payload rather than sent as nulls.
				if (propertyValue != null) {
					String oPropertyName = StringUtil.upperCaseFirst(simpleTypeAttribute);
					EdmProperty edmProperty = edmEntityType.findProperty(oPropertyName);
					// For a collection, the item type is taken from the EDM collection type, and
					// even an empty collection is sent.
					if (typeDescriptor.isCollection()) {
						Collection<?> propertyCollection = (Collection<?>) propertyValue;
						EdmSimpleType<?> edmSimpleType = (EdmSimpleType<?>) ((EdmCollectionType) edmProperty.getType()).getItemType();
						OCollection.Builder<OObject> oCollectionBuilder = OCollections.newBuilder(edmSimpleType);
						for (Object item : propertyCollection) {
							oCollectionBuilder.add(OSimpleObjects.create(edmSimpleType, item));
						}
						request.properties(OProperties.collection(oPropertyName, new EdmCollectionType(
										org.odata4j.edm.EdmProperty.CollectionKind.Collection, edmSimpleType),
								oCollectionBuilder.build()));
					} else {
						// A scalar is sent with the EDM property's simple type and the raw Java
						// value.
						request.properties(OProperties.simple(oPropertyName, (EdmSimpleType) edmProperty.getType(), propertyValue));
					}
				}
			}
			for (String enumAttribute : metadata.getEnumAttributes()) {
				final TypeDescriptor typeDescriptor = impl.getPropertyTypeDescriptor(enumAttribute);
				final Object propertyValue = impl.getPropertyValue(enumAttribute);
				if (propertyValue != null) {
					String oPropertyName = StringUtil.upperCaseFirst(enumAttribute);
					EdmProperty edmProperty = edmEntityType.findProperty(oPropertyName);
					// Enum collections are sent as enum objects built from the converter's
					// ordinals; empty collections are skipped.
					if (typeDescriptor.isCollection()) {
						Collection<?> propertyCollection = (Collection<?>) propertyValue;
						if (!propertyCollection.isEmpty()) {
							EdmEnumType edmEnumType = (EdmEnumType) ((EdmCollectionType) edmProperty.getType()).getItemType();
							OCollection.Builder<OObject> oCollectionBuilder = OCollections.newBuilder(edmEnumType);
							for (Object item : propertyCollection) {
								Integer enumValue = oDataConverter.getEnumOrdinal(edmEnumType, item);
								oCollectionBuilder.add(OEnumObjects.create(edmEnumType, enumValue));
							}
							request.properties(OProperties.collection(
									oPropertyName, new EdmCollectionType(
											org.odata4j.edm.EdmProperty.CollectionKind.Collection, edmEnumType),
									oCollectionBuilder.build()));
						}
					} else {
						// A single enum is sent as an Int32 property named after the attribute
						// plus "Value". For example, "status" holding the third constant sends
						// StatusValue = 2.
						Integer value = null;
						if (propertyValue != null) {
							value = ((Enum) impl.getPropertyValue(enumAttribute)).ordinal();
							if (propertyValue != null) {
								request.properties(
										OProperties.int32(StringUtil.upperCaseFirst(enumAttribute) + "Value", value));
							}
						}
					}
				}
			}
			for (String complexTypeAttribute : metadata.getComplexTypeAttributes()) {
				final TypeDescriptor typeDescriptor = impl.getPropertyTypeDescriptor(complexTypeAttribute);
				final Object propertyValue = impl.getPropertyValue(complexTypeAttribute);
				// Complex attributes also need a type descriptor; one without it is skipped.
				if (propertyValue != null && typeDescriptor != null) {
					String oPropertyName = StringUtil.upperCaseFirst(complexTypeAttribute);
					if (typeDescriptor.isCollection()) {
						Collection propertyCollection = (Collection) propertyValue;
						if (!propertyCollection.isEmpty()) {
							OCollection.Builder<OObject> oCollectionBuilder = null;
							for (Object item : propertyCollection) {
								// Each item resolves its own complex type, but the collection
								// builder is created from the first item's type.
								EdmComplexType type = oDataConverter.resolveEdmComplexType(item);
								List<OProperty<?>> properties = new ArrayList<>();
								try {
									oDataConverter.addPropertiesFromObject(null, item, type, properties, pathHelper);
								} catch (Exception e) {
									// A conversion failure names the item's class and the entity's
									// class.
									throw new OsaRuntimeException("Failed set property: [" + item.getClass().getName()
											+ "] of entity: [" + entity.getClass().getName(), e);
								}
								OObject itemParam = OComplexObjects.create(type, properties);
								if (oCollectionBuilder == null) {
									oCollectionBuilder = OCollections.newBuilder(type);
								}
								oCollectionBuilder.add(itemParam);
							}

							// The collection's EDM item type is taken from the built collection,
							// that is, from the first item.
							if (oCollectionBuilder != null) {
								OCollection<OObject> param = oCollectionBuilder.build();
								request.properties(OProperties.collection(
										oPropertyName, new EdmCollectionType(
												org.odata4j.edm.EdmProperty.CollectionKind.Collection, param.getType()),
										param));
							}
						}
					} else {
						// A single complex value is converted into a nested property list under
						// its capitalized name.
						EdmComplexType edmComplexType = oDataConverter.resolveEdmComplexType(propertyValue);
						List<OProperty<?>> oProperties = new ArrayList<>();
						try {
							oDataConverter.addPropertiesFromObject(null, propertyValue, edmComplexType,
									oProperties, pathHelper);
						} catch (Exception e) {
							throw new OsaRuntimeException("Failed addPropertiesFromObject for: [" + propertyValue + "]", e);
						}
						request.properties(OProperties.complex(oPropertyName, edmComplexType, oProperties));
					}
				}
			}
		}
		// Id is appended last and only when it is set; a new entity without an id sends none.
		if (entity.getId() != null) {
			request.properties(OProperties.string("Id", entity.getId()));
		}
	}

	// Request wrapper, required because different classes in OData4j for create and update
	private interface ORequestWrapper<OEntity> {
		void properties(OProperty<?>... props);
	}

	/**
	 * Adapts OCreateRequest to ORequestWrapper by forwarding properties to the wrapped request.
	 */
	private static class OCreateRequestWrapper implements ORequestWrapper<org.odata4j.core.OEntity> {
		OCreateRequest<org.odata4j.core.OEntity> delegate;

		public OCreateRequestWrapper(OCreateRequest<org.odata4j.core.OEntity> createRequest) {
			delegate = createRequest;
		}

		@Override
		public void properties(OProperty<?>... props) {
			delegate.properties(props);
		}
	}

	/**
	 * Adapts OModifyRequest to the same interface, for updates.
	 */
	private static class OModifyRequestWrapper implements ORequestWrapper<org.odata4j.core.OEntity> {
		OModifyRequest<org.odata4j.core.OEntity> delegate;

		public OModifyRequestWrapper(OModifyRequest<org.odata4j.core.OEntity> modifyRequest) {
			delegate = modifyRequest;
		}

		@Override
		public void properties(OProperty<?>... props) {
			delegate.properties(props);
		}
	}

	/**
	 * Collects the static _OSA_ENTITY_METADATA value of clazz and then of each superclass,
	 * subclass first. The walk ends at a null superclass, or at the first class whose lookup
	 * throws, so superclasses above that class are not visited.
	 */
	private void buildEntityMetadata(Class<?> clazz, List<EntityMetadata> entityMetadataList) {
		if (clazz != null) {
			try {
				EntityMetadata entityMetadata = (EntityMetadata) Utils.getDeclaredReflectedValue(clazz,
						"_OSA_ENTITY_METADATA");
				entityMetadataList.add(entityMetadata);
				if (clazz.getSuperclass() != null) {
					buildEntityMetadata(clazz.getSuperclass(), entityMetadataList);
				}
			} catch (Exception e) {
				// Do nothing - just ignore if _OSA_ENTITY_METADATA field not
				// found
			}
		}
	}

	/**
	 * No-op hook called after each service call, whether or not the call succeeded; subclasses may
	 * override it.
	 */
	protected void afterServiceCall() {
	}

	/**
	 * No-op hook given the converted results, or null on some failures.
	 */
	protected void handleInboundEntity(List<? extends ODataType> entries) {
	}

	/**
	 * No-op hook given the outgoing entities and HTTP method before a request is built.
	 */
	protected void handleOutboundEntity(List<? extends ODataType> entries, ODataHttpMethod httpMethod) {
	}

	/**
	 * Arrays.asList(null) produces a list of size one holding null, so a hook never sees an empty
	 * list from these overloads.
	 */
	private void handleOutboundEntity(ODataType entity, ODataHttpMethod httpMethod) {
		handleOutboundEntity(Arrays.asList(entity), httpMethod);
	}

	private void handleInboundEntity(ODataType entity) {
		handleInboundEntity(Arrays.asList(entity));
	}

	/**
	 * Every executing operation calls this last in its cleanup, so each call ends with the
	 * factory's per-thread state cleared.
	 */
	private void clearThreadLocals() {
		consumerFactory.clearThreadLocals();
	}

	/**
	 * Resolves the set name from the entity's runtime class.
	 */
	private String getEntitySetName(AbstractEntity entity) {
		return Utils.getLinkedEntitySetName(entity.getClass());
	}

	/**
	 * The type name is the class's simple name, prefixed by its mapped namespace when one exists;
	 * for example, class Order with namespace "Sales" gives "Sales.Order".
	 */
	private FeedCustomizationMapping getFeedCustomizationMapping(AbstractEntity entity) {
		Class<?> cl = entity.getClass();
		String fqTypeName = cl.getSimpleName();
		MappedNamespace namespace = Utils.findMappedNamespace(cl);
		if (namespace != null) {
			fqTypeName = namespace.name() + "." + fqTypeName;
		}
		return new FeedCustomizationMapping(Utils.getLinkedEntitySetName(cl), fqTypeName);
	}

	/**
	 * Returns null for null input; otherwise converts to the class named by the entity's namespace
	 * and type name.
	 */
	private AbstractEntity convertOEntity(org.odata4j.core.OEntity oEntity) {
		if (oEntity == null) {
			return null;
		}
		AbstractEntity entity = null;
		final String fqName = oEntity.getEntityType().getNamespace() + "." + oEntity.getEntityType().getName();
		startTimer("Client convert OData object to OSA object: [" + fqName + "]");
		try {
			entity = (AbstractEntity) oDataConverter.fromOEntity(oEntity, fqName, validateResponse);
			stopTimer();
		} catch (Exception e) {
			// The timer is stopped and printed before throwing; the callers' finally blocks print
			// the results again.
			stopTimer();
			printTimerResults();
			throw new OsaRuntimeException(Utils.formatErrorMessage("Failed convert entity: [",
					new Object[] { oEntity.getEntityType().getName(), "]", e }), e);
		}
		return entity;
	}

	/**
	 * Only GetEntityRequestWrapper requests get the headers. With isGet the media type becomes
	 * Accept; otherwise it becomes Content-Type.
	 */
	private void setBatchableRequestCustomHeaders(BatchableRequest batcRequest, QueryBuilder queryBuilder, boolean isGet) {
		Object wrappedRequest = batcRequest.getWrappedRequest();
		if (wrappedRequest instanceof GetEntityRequestWrapper) {
			GetEntityRequestWrapper<?> request = (GetEntityRequestWrapper<?>) wrappedRequest;
			String contentType = null;
			String accept = null;
			String mediaType = queryBuilder.getMediaType();
			if (isGet) {
				accept = mediaType;
			} else {
				contentType = mediaType;
			}
			request.setCustomHeaders(queryBuilder.getCustomHeaders(), contentType, accept);
		}
	}

	/**
	 * Called on a QueryBuilder before a RequestBuilder is created from it; the subclass adds its
	 * headers to that builder.
	 */
	protected abstract void setCustomHeaders(QueryBuilder queryBuilder);

	/**
	 * Headers passed to consumerFactory.getConsumer for direct consumer calls, and merged after
	 * Content-Type for stream uploads.
	 */
	protected abstract Map<String, String> getExtraHeaders();

	protected abstract Logger getLog();
}
