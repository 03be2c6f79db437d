/*
 * Runs OData v4 client operations against one named entity set: create, update and merge, reads of
 * single entities, collections and delta changes, counts, deletes, media stream upload and
 * download, and navigation references. Most executing methods follow one sequence: start an
 * OsaTimer, call handleOutboundEntity, apply subclass headers to a QueryBuilder, let a
 * RequestBuilder build the request, cast it to its Impl type and execute it, convert the body
 * through oDataConverter using an EDM-derived qualified type name, and in finally stop and print
 * the timer, call handleInboundEntity and postProcessResponse. Exceptions inside the try go to the
 * inherited handleException. The many xxxRequest methods only build requests and never execute
 * them. Subclasses supply custom headers and the set's entity type name, and the constructor fixes
 * the eager link flag used after create and update.
 */
package com.calvelio.osa.olingo.core.client;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.HttpHeaders;
import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaStreamContext;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.odata.commons.core.TrackingChangesCollection;
import com.calvelio.osa.odata.commons.core.client.EntityContainer;
import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.client.ResourceSet;
import com.calvelio.osa.odata.commons.core.client.TrackingChangesEntitySet;
import com.calvelio.osa.odata.commons.core.client.UpdateMethod;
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
import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateReferenceRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateStreamRequest;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.olingo.core.Preference;
import com.calvelio.osa.olingo.core.client.request.AddReferenceRequestImpl;
import com.calvelio.osa.olingo.core.client.request.CreateEntityRequestImpl;
import com.calvelio.osa.olingo.core.client.request.CreateStreamRequestImpl;
import com.calvelio.osa.olingo.core.client.request.DeleteEntityRequestImpl;
import com.calvelio.osa.olingo.core.client.request.DeleteReferenceRequestImpl;
import com.calvelio.osa.olingo.core.client.request.GetCountRequestImpl;
import com.calvelio.osa.olingo.core.client.request.GetEntitiesRequestImpl;
import com.calvelio.osa.olingo.core.client.request.GetEntityRequestImpl;
import com.calvelio.osa.olingo.core.client.request.GetStreamRequestImpl;
import com.calvelio.osa.olingo.core.client.request.RequestBuilder;
import com.calvelio.osa.olingo.core.client.request.UpdateEntityRequestImpl;
import com.calvelio.osa.olingo.core.client.request.UpdateReferenceRequestImpl;
import com.calvelio.osa.olingo.core.client.request.UpdateStreamRequestImpl;
import com.calvelio.osa.olingo.core.client.utils.ClientEdmxUtil;
import com.calvelio.osa.olingo.core.client.utils.ClientInternalUtils;
import com.calvelio.osa.olingo.core.config.ODataOlingoConfiguration;
import com.calvelio.osa.olingo.core.utils.EdmxUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.client.api.communication.request.cud.UpdateType;
import org.apache.olingo.client.api.communication.request.streamed.MediaEntityCreateStreamManager;
import org.apache.olingo.client.api.communication.request.streamed.MediaEntityUpdateStreamManager;
import org.apache.olingo.client.api.communication.request.streamed.ODataMediaEntityUpdateRequest;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityUpdateResponse;
import org.apache.olingo.client.api.communication.response.ODataMediaEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataMediaEntityUpdateResponse;
import org.apache.olingo.client.api.communication.response.ODataResponse;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientDeletedEntity;
import org.apache.olingo.client.api.domain.ClientDelta;
import org.apache.olingo.client.api.domain.ClientDeltaLink;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity set.
 *
 * @param <T> The type of entities in this set
 */
public abstract class AbstractEntitySetImpl<T extends AbstractEntity> extends AbstractSet
    implements TrackingChangesEntitySet<T>, ResourceSet<T> {

  /**
   * Passed to every OsaTimer created here, so timing output for each operation is logged under
   * this class; debug lines elsewhere go through getLog() instead.
   */
  private static final Logger LOG = LoggerFactory.getLogger(AbstractEntitySetImpl.class);

    /**
     * Read once at construction and never changed; when true, create and executeUpdate call
     * copyNavAttributes on the caller's outbound entity after the request has run.
     */
    private Boolean isUpdateLinkEager;

  /**
   * Constructor.
   *
   * @param consumerFactory Configured factory
   */
  protected AbstractEntitySetImpl(final ConsumerFactory consumerFactory,
      final ODataOlingoConfiguration configuration) {
    super(consumerFactory, configuration);
    // Boolean.parseBoolean is true only for the text "true" in any letter case, so an absent
    // property, an empty value or any other text leaves the flag false rather than null.
    isUpdateLinkEager =  Boolean.parseBoolean(configuration.getDomainConfiguration()
            .getConfigurationProperty("odata.update.link.eager"));
  }

  /**
   * Add an entity.
   *
   * @param entity Entity to save.
   */
  @Override
  public void add(final T entity) {
    // The created entity returned by create is dropped here, but on success the caller's entity
    // still receives the service-assigned id, because create copies it back.
    create(entity);
  }

  /**
   * Save an entity.
   *
   * @param entity Entity to save.
   * @return Entity and its associated subtree, as modified by the service.
   */
  @Override
  public T create(final T entity) {
    // Wraps the single entity so the container-based overload can build the request; the returned
    // value is whatever that overload converts from the response.
    return this.create(new EntityContainer(entity));
  }

  /**
   * Save an entity.
   *
   * @param entityContainer Entity to save.
   * @return Entity and its associated subtree, as modified by the service.
   */
  @Override
  public T create(final EntityContainer entityContainer) {
    // The timer label names the set, so one create shows up as a single timed block that the inner
    // startTimer and startMainTask calls split into conversion and service-call phases.
    initTimer(
        new OsaTimer(
            String.format("Client execute [addEntity] request for EntitySet: %s",
                getName()), LOG));
    ODataEntityCreateResponse<ClientEntity> response = null;
    T addedEntity = null;
    // Unchecked cast: the container is assumed to hold an entity of this set's type T; a different
    // type only fails later when T-specific code touches it.
    T entity = (T) entityContainer.getEntity();
    try {
      // Runs the outbound hook before the request is built, so whatever it does to the entity is
      // reflected in the serialized payload.
      this.handleOutboundEntity(entity, ODataHttpMethod.POST);
      startTimer("Client convert OSA object to OData object");
      // Uses the EntityContainer overload of createEntityRequest, which builds its own fresh
      // QueryBuilder with the subclass headers; no Prefer header is added on this path.
      final CreateEntityRequest request = this.createEntityRequest(entityContainer);
      stopTimer();
      startMainTask("OSA SERVICE CALL");
      // The request interface does not expose execute, so the concrete Impl type is required; a
      // request of another implementation type would fail this cast and land in handleException.
      response =
          ((CreateEntityRequestImpl) request).execute();
      stopTimer();
      startTimer("Client convert OData object to OSA object");
      final ClientEntity clientEntity = response.getBody();
      final ODataFormat oDataFormat = consumerFactory.getConsumer().getClient().getFormat();
      // The qualified type name is derived from the Java class of the sent entity, the returned
      // client entity and the set's declared type, so a derived-type entity is converted back into
      // its own class rather than the base class.
      addedEntity =
              (T) oDataConverter.fromOClientEntity(
                      clientEntity, ClientEdmxUtil.getEntityEdmFQN(entity.getClass(), clientEntity, getEntityFQN()), oDataFormat);
      // Only the id is written back onto the caller's object; any other values the service changed
      // are present only in the returned entity.
      entity.setId(addedEntity.getId());
      // Eager link copying happens only after a successful response and conversion, so a failure
      // before this point leaves navigation attributes untouched.
      if (Boolean.TRUE.equals(isUpdateLinkEager)) {
        oDataConverter.copyNavAttributes(entity);
      }
    } catch (Exception e) {
      // If handleException returns instead of throwing, addedEntity is still null when the failure
      // happened before conversion, and null is what create returns.
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      // Called even on failure, so the inbound hook must accept a null entity; response may also
      // be null here when execution never completed.
      handleInboundEntity(addedEntity);
      this.postProcessResponse(response);
    }
    return addedEntity;
  }

  /**
   * Save an entity.
   *
   * @param entity Entity to save.
   */
  @Override
  public void update(final T entity) {
    // PATCH is the default, which bindUpdateType turns into a partial update rather than a full
    // replacement.
    update(entity, UpdateMethod.PATCH);
  }

  @Override
  public void update(final T entity, final UpdateMethod updateMethod) {
    initTimer(
        new OsaTimer(
            String.format("Client execute [updateEntity] request for EntitySet: %s",
                getName()), LOG));
    ODataEntityUpdateResponse<ClientEntity> response = null;
    try {
      // executeUpdate does not catch anything itself, so any failure in building or executing the
      // request is caught by the handler below.
      response = executeUpdate(entity, updateMethod);
      // The body is fetched but not converted; update returns nothing, and the caller keeps
      // working with the object it passed in.
      response.getBody();
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      // Unlike merge, the inbound hook here receives the caller's own entity, since no server
      // version is converted on this path.
      handleInboundEntity(entity);
      this.postProcessResponse(response);
    }
  }

  @Override
  public T merge(final T entity) {
    // Same default as update: PATCH, mapped to a partial update.
    return this.merge(entity, UpdateMethod.PATCH);
  }

  @Override
  public T merge(final T entity, final UpdateMethod updateMethod) {
    initTimer(
        new OsaTimer(
            String.format("Client execute [patchEntity] request for EntitySet: %s",
                getName()), LOG));
    // Stays null if anything fails before conversion, and null is then returned to the caller and
    // given to the inbound hook.
    T patchedEntity = null;
    ODataEntityUpdateResponse<ClientEntity> response = null;
    try {
      response = this.executeUpdate(entity, updateMethod);
      startTimer("Client convert OData object to OSA object");
      final ClientEntity clientEntity = response.getBody();
      final ODataFormat oDataFormat = consumerFactory.getConsumer().getClient().getFormat();
      // The body is expected to hold the entity as stored by the service, because
      // updateEntityRequest adds a Prefer return-representation header; without that header the
      // body could be empty and conversion would fail.
      patchedEntity = (T) oDataConverter
          .fromOClientEntity(clientEntity, ClientEdmxUtil.getEntityEdmFQN(entity.getClass(), clientEntity, getEntityFQN()),
              oDataFormat);
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      handleInboundEntity(patchedEntity);
      this.postProcessResponse(response);
    }
    return patchedEntity;
  }

  /**
   * Shared by update, merge and saveEntityAsStream; it starts the conversion timer and the main
   * service-call task but leaves stopping them to the caller's finally block.
   */
  private ODataEntityUpdateResponse<ClientEntity> executeUpdate(final T entity, final UpdateMethod updateMethod) {
    ODataEntityUpdateResponse<ClientEntity> response = null;
    // The outbound hook gets the HTTP method by enum name, so UpdateMethod.PATCH maps to
    // ODataHttpMethod.PATCH and PUT to PUT; a constant without a matching name would throw
    // IllegalArgumentException here.
    this.handleOutboundEntity(entity, ODataHttpMethod.valueOf(updateMethod.name()));
    startTimer("Client convert OSA object to OData object");
    // Calls the T-based overload, which adds the Prefer return-representation header that merge
    // depends on for a response body.
    final UpdateEntityRequest request = this.updateEntityRequest(entity, updateMethod);
    stopTimer();
    // No stopTimer follows the execute call, so the main task keeps running until the caller stops
    // it.
    startMainTask("OSA SERVICE CALL");
    response =
        ((UpdateEntityRequestImpl) request).execute();
    // Copies navigation attributes only after the service call returned, so a thrown execute skips
    // this step entirely.
    if (Boolean.TRUE.equals(isUpdateLinkEager)) {
        oDataConverter.copyNavAttributes(entity);
    }
    return response;
  }

  /**
   * Returns a collection of entities with minimal query (no expansion, no select, ...).
   *
   * @return A collection of entity.
   */
  public EntityCollection<T> getEntities() {
    // A fresh V4 builder means no query options are sent, only the headers the subclass adds.
    return this.getEntities(new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  /**
   * Narrows results to a derived type; getRequestedType turns that class into a cast type name
   * unless it is the set's own class.
   */
  public <U extends T> EntityCollection<U> getEntities(final Class<U> derivedClass) {
    return this.getEntities(derivedClass, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  /**
   * Returns a collection of entities.
   *
   * @param queryBuilder Allows to set the query options.
   * @return A collection of entity.
   */
  public EntityCollection<T> getEntities(final QueryBuilder queryBuilder) {
    // Passing the set's own class makes getRequestedType return null, so no type cast is added to
    // the request.
    return this.getEntities(getEntityClass(), queryBuilder, ODataHttpMethod.GET);
  }

  public <U extends T> EntityCollection<U> getEntities(final Class<U> derivedClass,
      final QueryBuilder queryBuilder) {
    return this.getEntities(derivedClass, queryBuilder, ODataHttpMethod.GET);
  }

  /**
   * All collection-reading overloads end here; the httpMethod is handed to the RequestBuilder,
   * while the outbound hook is always told GET.
   */
  public <U extends T> EntityCollection<U> getEntities(final Class<U> derivedClass,
      final QueryBuilder queryBuilder, final ODataHttpMethod httpMethod) {
    initTimer(
        new OsaTimer("Client execute [getEntities] request for EntitySet: " + getName(), LOG));
    // There is no payload on a read, so the outbound hook receives an empty list.
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.GET);
    final EntityCollection<U> entityCollection = new EntityCollection<>();
    final List<U> entities = new ArrayList<>();
    ODataRetrieveResponse<ClientEntitySet> response = null;
    try {
      // The subclass headers are applied to the caller's own builder instance, so reusing that
      // builder in a later call carries whatever was applied here.
      setCustomHeaders(queryBuilder);
      startMainTask("OSA SERVICE CALL");
      final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
      // Null for the set's own class; otherwise the OData name of the derived type, which both
      // selects the cast in the request and overrides per-item type detection below.
      final String requestedType = getRequestedType(derivedClass);
      final GetEntitiesRequest<? extends AbstractEntity> req = requestBuilder
          .getEntitiesRequest(consumerFactory, getName(), requestedType, httpMethod, this.resolveReference(), null);
      response = ((GetEntitiesRequestImpl) req).execute();
      stopTimer();
      // A null response skips conversion and yields an empty EntityCollection rather than an
      // error.
      if (response != null) {
        startTimer("response.getBody()");
        final ClientEntitySet clientInvokeResult = response.getBody();
        final List<ClientEntity> clientEntityCollection = clientInvokeResult.getEntities();
        stopTimer();
        startTimer("Client convert OData object to OSA object");
        final ODataFormat oDataFormat = consumerFactory.getConsumer().getClient().getFormat();
        for (ClientEntity clientEntity : clientEntityCollection) {
          // The set's declared entity type is the fallback name; getEntityEdmFQN may instead
          // report a more specific type carried by the individual client entity.
          final EdmEntitySet edmEntitySet = EdmxUtil
              .resolveEntitySetByName(getName(), oDataConverter.getEdm());
          String fqName = ClientEdmxUtil
              .getEntityEdmFQN(null, clientEntity, edmEntitySet.getEntityType()
                  .getFullQualifiedName().getFullQualifiedNameAsString());
          // A requested derived type wins over per-item detection: for getEntities of a subclass,
          // every returned item is converted as that subclass's OData type.
          if (requestedType != null)
            fqName = requestedType;
          entities.add((U) oDataConverter.fromOClientEntity(
              clientEntity, fqName, oDataFormat));
        }
        // Entities are attached only after the whole loop; if a conversion throws, the returned
        // collection has no entities set, while the partially filled list still reaches the
        // inbound hook.
        entityCollection.setEntities(entities);
        // Next link, delta link and count are copied only when the service sent them, leaving the
        // collection's own defaults otherwise; the next link is how a caller pages through a large
        // set.
        if (clientInvokeResult.getNext() != null)
          entityCollection
              .setNext(clientInvokeResult.getNext());
        if (clientInvokeResult.getDeltaLink() != null)
          entityCollection
              .setDeltaLink(clientInvokeResult.getDeltaLink());
        if (clientInvokeResult.getCount() != null)
          entityCollection.setCount(clientInvokeResult.getCount());
      }
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      this.postProcessResponse(response);
      // The inbound hook sees the list of converted entities, which is empty when the request
      // failed or the response was null.
      handleInboundEntity(entities);
    }
    return entityCollection;
  }

  public TrackingChangesCollection<T> getEntitiesTrackingChanges(final String deltaToken) {
    // Default builder with no query options; the delta token alone drives which changes the
    // service reports.
    return this.getEntitiesTrackingChanges(deltaToken, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  public TrackingChangesCollection<T> getEntitiesTrackingChanges(final String deltaToken, final QueryBuilder queryBuilder) {
    return this.getEntitiesTrackingChanges(deltaToken, queryBuilder, ODataHttpMethod.GET);
  }

  /**
   * Reads a change feed since the given delta token and flattens changed entities, deleted
   * entities and link changes into one list of ODataType items.
   */
  private TrackingChangesCollection<T> getEntitiesTrackingChanges(final String deltaToken,
      final QueryBuilder queryBuilder, final ODataHttpMethod httpMethod) {
    initTimer(
        new OsaTimer("Client execute [getEntitiesTrackingChanges] request for EntitySet: " + getName(), LOG));
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.GET);
    // Created with a null constructor argument; its entities, links, count and token are filled
    // from the delta response below.
    final TrackingChangesCollection<T> trackingChangesCollection = new TrackingChangesCollection<>(null);
    // Typed as ODataType because the list mixes converted entities with deleted-entity and
    // delta-link objects.
    final List<ODataType> entities = new ArrayList<>();
    ODataRetrieveResponse<ClientEntitySet> response = null;
    try {
      setCustomHeaders(queryBuilder);
      startMainTask("OSA SERVICE CALL");
      final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
      // No derived type is requested, and the delta token is passed where getEntities passes null,
      // so the service is asked for changes instead of a full listing.
      final GetEntitiesRequest<? extends ODataType> req = requestBuilder
          .getEntitiesRequest(consumerFactory, getName(), null, httpMethod, this.resolveReference(), deltaToken);
      response = ((GetEntitiesRequestImpl) req).execute();
      stopTimer();
      if (response != null) {
        startTimer("response.getBody()");
        // In Olingo a ClientDelta is a kind of ClientEntitySet; a body that is not a delta fails
        // this cast, which is then handled like any other failure.
        final ClientDelta clientDelta = (ClientDelta) response.getBody();
        stopTimer();
        startTimer("Client convert OData object to OSA object");
        final ODataFormat oDataFormat = consumerFactory.getConsumer().getClient().getFormat();
        // Each changed or added entity is converted with a type name taken from its own data,
        // falling back to the set's declared entity type.
        for (ClientEntity clientEntity : clientDelta.getEntities()) {
          final EdmEntitySet edmEntitySet = EdmxUtil
              .resolveEntitySetByName(getName(), oDataConverter.getEdm());
          String fqName = ClientEdmxUtil
                  .getEntityEdmFQN(null, clientEntity, edmEntitySet.getEntityType()
                          .getFullQualifiedName().getFullQualifiedNameAsString());
          entities
              .add(oDataConverter.fromOClientEntity(
                  clientEntity, fqName, oDataFormat));
        }
        // Items are appended in a fixed order: changed entities first, then deleted entities, then
        // added links, then deleted links; consumers reading the list see that grouping.
        for (ClientDeletedEntity clientDeletedEntity : clientDelta.getDeletedEntities()) {
          entities.add(oDataConverter.fromODeletedEntity(clientDeletedEntity));
        }
        for (ClientDeltaLink clientDeltaLink : clientDelta.getAddedLinks()) {
          // The boolean tells the converter whether the link was added (true) or deleted (false).
          entities.add(oDataConverter.fromODeltaLink(clientDeltaLink, true));
        }
        for (ClientDeltaLink clientDeltaLink : clientDelta.getDeletedLinks()) {
          entities.add(oDataConverter.fromODeltaLink(clientDeltaLink, false));
        }
        trackingChangesCollection.setEntities(entities);
        if (clientDelta.getNext() != null)
          trackingChangesCollection.setNext(clientDelta.getNext());
        if (clientDelta.getCount() != null)
          trackingChangesCollection.setCount(clientDelta.getCount());
        if (clientDelta.getDeltaLink() != null) {
          trackingChangesCollection.setDeltaLink(clientDelta.getDeltaLink());
          // The token is read back from the collection after setDeltaLink, so this order is
          // required: calling getDeltaToken before setting the link would not see the new link.
          trackingChangesCollection.setTrackingChangesToken(trackingChangesCollection.getDeltaToken());
        }
      }
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      this.postProcessResponse(response);
      handleInboundEntity(entities);
    }
    return trackingChangesCollection;
  }

  @Override
  public T getEntity(final String id) {
    // Uses the set's own class, so getRequestedType yields null and no cast is applied.
    return getEntity(getEntityClass(), id, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  @Override
  public <U extends T> U getEntity(final Class<U> derivedClass, final String id) {
    return this.getEntity(derivedClass, id, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  @Override
  public T getEntity(final String id, final QueryBuilder queryBuilder) {
    return getEntity(getEntityClass(), id, queryBuilder);
  }

  /**
   * Reads one entity by key; the derived class both adds a type cast to the request and fixes the
   * type used for conversion.
   */
  @Override
  public <U extends T> U getEntity(final Class<U> derivedClass, final String id,
      final QueryBuilder queryBuilder) {
    initTimer(
        new OsaTimer(
            String.format("Client execute [getEntity] request for Entity: %s(%s)",
                getName(), id), LOG));
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.GET);
    U entity = null;
    ClientEntity clientEntity = null;
    ODataRetrieveResponse<ClientEntity> response = null;
    // Computed before the try so the same value serves the request and the type override after the
    // response.
    final String requestedType = getRequestedType(derivedClass);
    try {
      setCustomHeaders(queryBuilder);
      final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
      startMainTask("OSA SERVICE CALL");
      final GetEntityRequest<T> request = requestBuilder.getEntityRequest(consumerFactory, getName(), requestedType, id, this.resolveReference());
      response = ((GetEntityRequestImpl) request).execute();
      clientEntity = response.getBody();
      stopTimer();
      // Type detection looks at the returned entity with the set's type as fallback; a non-null
      // requestedType replaces it, so a derived-class call always converts to that class.
      String fqName = ClientEdmxUtil.getEntityEdmFQN(null, clientEntity, getEntityFQN());
      if (requestedType != null)
        fqName = requestedType;
      // The guard avoids building the debug message when debug logging is off.
      if (this.getLog().isDebugEnabled()) {
        this.getLog().debug("getEntity() returned: {}", fqName);
      }
      startTimer("Client convert OData object to OSA object");
      final ODataFormat oDataFormat = consumerFactory.getConsumer().getClient().getFormat();
      // If any step fails, entity stays null and the method returns null after the handler.
      entity = (U) oDataConverter
          .fromOClientEntity(clientEntity, fqName, oDataFormat);
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      this.postProcessResponse(response);
      // The inbound hook runs after postProcessResponse here, the reverse of the order used in
      // create and update.
      handleInboundEntity(entity);
    }
    return entity;
  }

  /**
   * Deletes an entity by its ID.
   *
   * @param id Id of the entity to delete.
   */
  public void delete(final String id) {
    // Deleting through the set's own class means getRequestedType returns null and no type cast is
    // added.
    delete(getEntityClass(), id);
  }

  public <U extends T> void delete(final Class<U> derivedClass, final String id) {
    // Unlike the other timers, this label uses the Java class name of derivedClass instead of the
    // set name.
    initTimer(
        new OsaTimer(
            String.format("Client execute [deleteEntity] request for Entity: %s(%s)",
                derivedClass.getName(), id), LOG));
    // No payload is sent on delete, so the outbound hook gets an empty list together with DELETE.
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.DELETE);
    ODataDeleteResponse response = null;
    try {
      startMainTask("OSA SERVICE CALL");
      // A fresh builder: callers cannot pass query options to delete, only the subclass headers
      // are applied.
      final QueryBuilder queryBuilder = new QueryBuilder.Builder(ODataVersion.V4).build();
      setCustomHeaders(queryBuilder);
      final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
      // The final false selects an entity delete; deleteStream calls the same builder method with
      // true for the media stream.
      final DeleteEntityRequest request = requestBuilder.deleteEntityRequest(consumerFactory, getName(), id, getRequestedType(derivedClass), false);
      response = ((DeleteEntityRequestImpl) request).execute();
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      handleInboundEntity(new ArrayList());
      this.postProcessResponse(response);
    }
  }

  /**
   * Every count overload funnels into the private getCountTrackingChanges, with a null delta token
   * meaning a plain count.
   */
  public Integer getCount() {
    return getCount(new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  public Integer getCount(final QueryBuilder queryBuilder) {
    // A null delta token together with the set's own class gives a plain count of the set with the
    // caller's options.
    return getCountTrackingChanges(null, queryBuilder);
  }

  public Integer getCountTrackingChanges(String deltaToken) {
    return getCountTrackingChanges(deltaToken, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  public Integer getCountTrackingChanges(String deltaToken, QueryBuilder queryBuilder) {
    // Counting with the set's own class leaves no type cast, so the count covers all entities in
    // the set.
    return getCountTrackingChanges(getEntityClass(), deltaToken, queryBuilder);
  }

  public <U extends T> Integer getCount(final Class<U> derivedClass, final QueryBuilder queryBuilder) {
    return getCountTrackingChanges(derivedClass, null, queryBuilder);
  }

  public <U extends T> Integer getCount(final Class<U> derivedClass) {
    return getCountTrackingChanges(derivedClass, null, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  /**
   * A non-null delta token asks for the count of changes, and a derived class restricts the count
   * to that type.
   */
  private <U extends T> Integer getCountTrackingChanges(final Class<U> derivedClass, String deltaToken, final QueryBuilder queryBuilder) {
    initTimer(
        new OsaTimer(String.format("Client execute [getCount] request for EntitySet: %s", getName()), LOG));
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.GET);
    // The main task starts before the try, so the finally block always has a running task to stop.
    startMainTask("OSA SERVICE CALL");
    ODataRetrieveResponse<ClientPrimitiveValue> response = null;
    Integer count = null;
    try {
      setCustomHeaders(queryBuilder);
      final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
      final GetCountRequest request = requestBuilder.getCountRequest(consumerFactory, getName(), getRequestedType(derivedClass), deltaToken);
      response = ((GetCountRequestImpl) request).execute();
      // The primitive body's value is treated as a String and parsed, so a body of "42" returns
      // 42; a non-numeric or non-String value throws and count stays null after the handler.
      count = Integer.valueOf((String) (response.getBody()).toValue());
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      handleInboundEntity(new ArrayList());
      this.postProcessResponse(response);
    }
    return count;
  }

  /**
   * Builds but does not execute a create request for a bare entity, with no Prefer header, so the
   * caller decides when to run it.
   */
  @Override
  public CreateEntityRequest createEntityRequest(final T entity) {
    final QueryBuilder queryBuilder = new QueryBuilder.Builder(ODataVersion.V4).build();
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    return requestBuilder.createEntityRequest(consumerFactory, getName(), entity);
  }

  @Override
  public UpdateEntityRequest updateEntityRequest(final T entity) {
    return updateEntityRequest(entity, UpdateMethod.PATCH);
  }

  @Override
  public UpdateEntityRequest updateEntityRequest(final T entity, final UpdateMethod updateMethod) {
    final QueryBuilder queryBuilder = new QueryBuilder.Builder(ODataVersion.V4).build();
    // Asks the service to return the updated entity in the response body; merge converts that
    // body, so removing this header would leave merge with nothing to convert.
    queryBuilder.addHeader("Prefer", Preference.RETURN_REPRESENTATION.value());
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // bindUpdateType maps PUT to a full replacement and every other method to a partial patch.
    return requestBuilder.updateEntityRequest(consumerFactory, getName(), bindUpdateType(updateMethod), entity);
  }

  public DeleteEntityRequest deleteEntityRequest(final String id) {
    // Passing the set's own class means the delete request carries no type cast.
    return this.deleteEntityRequest(getEntityClass(), id);
  }

  /**
   * Builds a delete request without running it; the false flag selects entity delete rather than
   * media stream delete.
   */
  public <U extends T> DeleteEntityRequest deleteEntityRequest(final Class<U> derivedClass, final String id) {
    final QueryBuilder queryBuilder = new QueryBuilder.Builder(ODataVersion.V4).build();
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    return requestBuilder.deleteEntityRequest(consumerFactory, getName(), id, getRequestedType(derivedClass), false);
  }

  public DeleteEntityRequest deleteEntityRequest(final T entity) {
    // Deletes by the entity's current id only; an entity without an id produces a request with a
    // null key.
    return deleteEntityRequest(entity.getId());
  }

  public GetEntityRequest<T> getEntityRequest(final String id) {
    return this.getEntityRequest(id, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  public GetEntityRequest<T> getEntityRequest(final String id, final QueryBuilder queryBuilder) {
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // A null requested type means no cast, so the request targets the set's own entity type.
    return requestBuilder.getEntityRequest(consumerFactory, getName(), null, id, this.resolveReference());
  }

  public <U extends T> GetEntityRequest<U> getEntityRequest(final Class<U> derivedClass, final String id) {
    return  this.getEntityRequest(derivedClass, id, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  public <U extends T> GetEntityRequest<U> getEntityRequest(final Class<U> derivedClass, final String id, final QueryBuilder queryBuilder) {
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // The derived class becomes a cast type name unless it is the set's own class.
    return requestBuilder.getEntityRequest(consumerFactory, getName(), getRequestedType(derivedClass), id, this.resolveReference());
  }

  public GetEntitiesRequest<T> getEntitiesRequest() {
    return this.getEntitiesRequest(new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  public GetEntitiesRequest<T> getEntitiesRequest(final QueryBuilder queryBuilder) {
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // No cast, plain GET and no delta token: the request lists the whole set with the caller's
    // options.
    return requestBuilder.getEntitiesRequest(consumerFactory, getName(), null, ODataHttpMethod.GET, this.resolveReference(), null);
  }

  public <U extends T> GetEntitiesRequest<U> getEntitiesRequest(final Class<U> derivedClass) {
    return this.getEntitiesRequest(derivedClass, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  public <U extends T> GetEntitiesRequest<U> getEntitiesRequest(final Class<U> derivedClass, final QueryBuilder queryBuilder) {
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // Same as the plain collection request but with the derived class turned into a cast type
    // name.
    return requestBuilder.getEntitiesRequest(consumerFactory, getName(), getRequestedType(derivedClass), ODataHttpMethod.GET, this.resolveReference(), null);
  }

  /**
   * Lets the caller choose the HTTP method used for the collection read instead of the default
   * GET.
   */
  public GetEntitiesRequest<T> getEntitiesRequest(final QueryBuilder queryBuilder, final ODataHttpMethod httpMethod) {
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    return requestBuilder.getEntitiesRequest(consumerFactory, getName(), null, httpMethod, this.resolveReference(), null);
  }

  public GetCountRequest getCountRequest() {
    return getCountRequest(new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  public GetCountRequest getCountRequest(final QueryBuilder queryBuilder) {
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // No derived type and no delta token, so the request counts the whole set.
    return requestBuilder.getCountRequest(consumerFactory, getName(), null, null);
  }

  public <U extends T> GetCountRequest getCountRequest(final Class<U> derivedClass) {
    return this.getCountRequest(derivedClass, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  public <U extends T> GetCountRequest getCountRequest(final Class<U> derivedClass, final QueryBuilder queryBuilder) {
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // Only the derived class changes; the delta token stays null, so this counts current entities
    // of that type.
    return requestBuilder.getCountRequest(consumerFactory, getName(), getRequestedType(derivedClass), null);
  }

  public GetStreamRequest<T> getStreamRequest(final String id) {
    return this.getStreamRequest(id, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  public GetStreamRequest<T> getStreamRequest(final String id, final QueryBuilder queryBuilder) {
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // Builds a request for the media stream of one entity; no cast or reference class is involved.
    return requestBuilder.getStreamRequest(consumerFactory, getName(), id);
  }

  @Override
  public CreateStreamRequest<T> createStreamRequest(final T entity, final InputStream stream) {
    return createStreamRequest(entity, stream, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  @Override
  public CreateStreamRequest<T> createStreamRequest(final T entity, final InputStream stream, final QueryBuilder queryBuilder) {
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // The id argument is null, as in uploadGenericStream's creation branch, so the request targets
    // a new media entity in the set.
    return requestBuilder.createStreamRequest(consumerFactory, getName(), null, stream, this.resolveReference());
  }

  public UpdateStreamRequest<T> updateStreamRequest(final String id, final InputStream stream) {
    return updateStreamRequest(id, stream, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  public UpdateStreamRequest<T> updateStreamRequest(final String id, final InputStream stream, final QueryBuilder queryBuilder) {
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // Builds a request that replaces the media content of an existing entity identified by id.
    return requestBuilder.updateStreamRequest(consumerFactory, getName(), id, stream);
  }

  /**
   * Returns a single InputStream object.
   *
   * @param id Id of entity to return streamed content from.
   * @return Stream.
   */
  public InputStream getEntityAsStream(final String id) {
    return getEntityAsStream(id, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  /**
   * Returns a single InputStream object.
   *
   * @param queryBuilder Allows to set the query options.
   * @param id           Id of entity to return streamed content from.
   * @return Stream.
   */
  public InputStream getEntityAsStream(final String id, final QueryBuilder queryBuilder) {
    // Reads the raw media stream of one entity; the result is null when the response is null or a
    // failure is handled.
    initTimer(
        new OsaTimer(
            String
                .format("Client execute [getEntityAsStream] request for EntitySet: %s",
                    getName()), LOG));
    InputStream result = null;
    // The outbound hook gets an empty list with GET because nothing is sent.
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.GET);
    startMainTask("OSA SERVICE CALL");
    ODataRetrieveResponse<InputStream> response = null;
    try {
      setCustomHeaders(queryBuilder);
      final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
      final GetStreamRequest<ODataRetrieveResponse<InputStream>> request = requestBuilder.getStreamRequest(consumerFactory, getName(), id);
      response = ((GetStreamRequestImpl) request).execute();
      if (response != null) {
        // The body is the stream itself and is returned without being read here, so consuming it
        // is left to the caller.
        result = response.getBody();
      }
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      handleInboundEntity(new ArrayList());
      this.postProcessResponse(response);
    }
    return result;
  }

  /**
   * Returns a single InputStream object with the media related data.
   *
   * @param id Id of entity to return streamed content from.
   * @return Stream wrapped in a MediaStreamWrapper object. Includes also extra media related values.
   */
  public MediaStreamWrapper getStream(final String id) {
    return getStream(id, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  /**
   * Returns a single InputStream object with the media related data.
   *
   * @param queryBuilder Allows to set the query options.
   * @param id           Id of entity to return streamed content from.
   * @return Stream wrapped in a MediaStreamWrapper object.
   */
  public MediaStreamWrapper getStream(final String id, final QueryBuilder queryBuilder) {
    // Same request as getEntityAsStream, but the method also reads the response headers to report
    // the media type and entity tag.
    initTimer(
        new OsaTimer(
            String.format(
                "Client execute [getStream] request for EntitySet: %s", getName()),
            LOG));
    InputStream inputStream = null;
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.GET);
    startMainTask("OSA SERVICE CALL");
    ODataRetrieveResponse<InputStream> response = null;
    try {
      setCustomHeaders(queryBuilder);
      final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
      final GetStreamRequest<ODataRetrieveResponse<InputStream>> request = requestBuilder.getStreamRequest(consumerFactory, getName(), id);
      response = ((GetStreamRequestImpl) request).execute();
      if (response != null) {
        inputStream = response.getBody();
      }
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      handleInboundEntity(new ArrayList());
      this.postProcessResponse(response);
    }
    // Headers are read after the finally block, from the response object that was executed above.
    final Map<String, String> headerMap = headersToMap(response);
    // Looked up ignoring case because HTTP header names are case-insensitive, so "content-type"
    // and "Content-Type" both match.
    final String mediaType = HttpHeaders.getFirstIgnoreCase(headerMap, "Content-Type");
    final String mediaEntityTag = HttpHeaders.getFirstIgnoreCase(headerMap, "ETag");
    // The wrapper carries the id the caller passed, not one taken from the response.
    return new MediaStreamWrapper(inputStream, id, mediaType, mediaEntityTag);
  }

  /**
   * Saves an entity with the Input Stream of content and entity data.
   *
   * @param entity Entity to save.
   * @param stream Stream to save.
   */
  @Override
  public MediaStreamContext saveEntityAsStream(final T entity, final InputStream stream) {
    // Without an explicit media type, content is sent as application/octet-stream.
    return saveEntityAsStream(entity, stream,
        new QueryBuilder.BuilderOData4()
            .mediaType("application/octet-stream").build());
  }

  /**
   * Saves an entity with the Input Stream of content and entity data.
   *
   * @param entity Entity to save.
   * @param stream Stream to save.
   * @return MediaStreamContext with entityId, mediaType and eTag from the response.
   */
  @Override
  public MediaStreamContext saveEntityAsStream(final T entity, final InputStream stream,
                                               final QueryBuilder queryBuilder) {
    // Uploads the media content first, then sends the entity's properties as a PATCH, so the
    // entity needs an id before the second step.
    initTimer(
        new OsaTimer(String.format(
            "Client execute [saveEntityAsStream] request for EntitySet: %s",
            getName()), LOG));
    ODataEntityUpdateResponse<ClientEntity> response = null;
    final String id = entity.getId();
    // A blank id (null, empty or whitespace only) is turned into null, which makes
    // uploadGenericStream create a new media entity instead of updating one.
    final MediaStreamContext result = uploadGenericStream(StringUtils.isBlank(id) ? null : id, stream, queryBuilder);
    // After a creation the entity has no id yet, so the id parsed from the Location header is
    // decoded and stored on it before the PATCH.
    if (StringUtils.isBlank(id)) {
      if (result.getEntityId() == null) {
        // Reached when creation produced no id, for example when the upload failed and its handler
        // returned without throwing.
        throw new OsaRuntimeException("Returned resource entity contains Id = null.");
      }
      entity.setId((String) Utils.decode(result.getEntityId()));
    }
    try {
      // The PATCH uses the entity with its id now set; the returned context still comes from the
      // upload step only.
      response = executeUpdate(entity, UpdateMethod.PATCH);
      response.getBody();
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      handleInboundEntity(entity);
      this.postProcessResponse(response);
    }
    return result;
  }

  /**
   * Updates the Input Stream of content data.
   *
   * @param stream Stream to update.
   * @param id     Id of entity to update streamed content.
   * @return MediaStreamContext with entityId, mediaType and eTag from the response.
   */
  public MediaStreamContext updateStream(final String id, final InputStream stream) {
    // Defaults the media type to application/octet-stream for the uploaded content.
    QueryBuilder qb = new QueryBuilder.BuilderOData4()
        .mediaType("application/octet-stream").build();
    return updateStream(id, stream, qb);
  }

  /**
   * Updates the Input Stream of content data.
   *
   * @param stream Stream to update.
   * @param id     Id of entity to update streamed content.
   * @return MediaStreamContext with entityId, mediaType and eTag from the response.
   */
  public MediaStreamContext updateStream(final String id, final InputStream stream,
                                         final QueryBuilder queryBuilder) {
    // A non-null id takes uploadGenericStream's update branch; passing null would instead create a
    // new media entity.
    return uploadGenericStream(id, stream, queryBuilder);
  }

  /**
   * Deletes the Stream of content data.
   *
   * @param id Id of entity to stream.
   */
  public void deleteStream(final String id) {
    // A default builder: only the subclass headers are applied to the delete.
    deleteStream(id, new QueryBuilder.Builder(ODataVersion.V4).build());
  }

  /**
   * Deletes the Stream of content data.
   *
   * @param queryBuilder Allows to set the query options.
   * @param id           Id of entity to stream.
   */
  public void deleteStream(final String id, final QueryBuilder queryBuilder) {
    initTimer(
        new OsaTimer(
            String
                .format("Client execute [saveEntityAsStream] request for EntitySet: %s",
                    getName()), LOG));
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.DELETE);
    startMainTask("OSA SERVICE CALL");
    ODataDeleteResponse response = null;
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    try {
      // The true flag selects deletion of the media stream, and the set's own class gives no type
      // cast.
      DeleteEntityRequest request = requestBuilder.deleteEntityRequest(consumerFactory, getName(), id, getRequestedType(getEntityClass()), true);
      response = ((DeleteEntityRequestImpl) request).execute();
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      handleInboundEntity(new ArrayList());
      this.postProcessResponse(response);
    }
  }

  /**
   * Shared by saveEntityAsStream and updateStream: a null id creates a new media entity, any other
   * id replaces that entity's stream; it does not start its own timer but stops and prints the
   * current one.
   */
  private MediaStreamContext uploadGenericStream(final String id, final InputStream stream, final QueryBuilder queryBuilder) {
    // The outbound hook is told PUT for both branches, including the creation path.
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.PUT);
    startMainTask("OSA SERVICE CALL");
    // Starts as the caller's id so the update branch returns it unchanged; only the creation
    // branch replaces it.
    String mediaEntityId = id;
    String mediaType = null;
    String mediaEntityTag = null;
    ODataResponse response = null;
    try {
      ClientEntity entity = null;
      // Requests the entity representation in the response so the media tag and content type can
      // be read from the body; this header is added to the caller's builder.
      queryBuilder.addHeader("Prefer", Preference.RETURN_REPRESENTATION.value());
      setCustomHeaders(queryBuilder);
      final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
      if (id == null) {
        CreateStreamRequest<MediaEntityCreateStreamManager<ClientEntity>> request =
            requestBuilder.createStreamRequest(consumerFactory, getName(), id, stream, this.resolveReference());
        final MediaEntityCreateStreamManager<ClientEntity> streamManager = ((CreateStreamRequestImpl) request).execute();
        response = streamManager.getResponse();
        // A 204 No Content response carries no body, so the entity stays null and the values fall
        // back to headers.
        if (response.getStatusCode() != 204)
          entity = ((ODataMediaEntityCreateResponse) response).getBody();
        final String header = ClientInternalUtils.getFirstHeaderIgnoreCase(response, "Location");
        // Creation has no other source for the new id, so a missing Location header aborts with an
        // exception that goes to the handler.
        if (header == null)
          throw new OsaRuntimeException("Resource entity response does not have 'Location' header");
        // The new id is parsed from the Location header value; saveEntityAsStream decodes it again
        // before using it.
        mediaEntityId = Utils.parseId(header);
      }
      else {
        UpdateStreamRequest<ODataMediaEntityUpdateRequest<ClientEntity>> request =
            requestBuilder.updateStreamRequest(consumerFactory, getName(), id, stream);
        final MediaEntityUpdateStreamManager<ClientEntity> streamManager = ((UpdateStreamRequestImpl) request).execute();
        response = streamManager.getResponse();
        if (response.getStatusCode() != 204)
          entity = ((ODataMediaEntityUpdateResponse) response).getBody();
      }
      // Values from the returned entity are preferred over headers when both are present.
      if (entity != null) {
        mediaEntityTag = entity.getMediaETag();
        mediaType = entity.getMediaContentType();
      }
      // Header fallback covers a 204 response or an entity that lacks these values; either may
      // still be null if neither source has them.
      if (mediaEntityTag == null)
        mediaEntityTag = ClientInternalUtils.getFirstHeaderIgnoreCase(response, "ETag");
      if (mediaType == null)
        mediaType = ClientInternalUtils.getFirstHeaderIgnoreCase(response, "Content-Type");
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      handleInboundEntity(new ArrayList());
      this.postProcessResponse(response);
    }
    // On a handled failure the context may carry nulls, and for creation mediaEntityId stays null.
    return new MediaStreamContext(mediaEntityId, mediaType, mediaEntityTag);
  }

  /**
   * Adds one reference from entityId to referenceId in the named set; the request comes from
   * addReferenceRequest, so it carries only the subclass headers.
   */
  protected void createGenericReference(final String entityId, final String referenceId,
      final String referenceEntitySetName, final String referenceName) {
    initTimer(
        new OsaTimer(
            String.format("Client execute [createGenericReference] request for EntitySet: %s",
                getName()), LOG));
    // The outbound hook is told POST, matching an add, with an empty list since no entity is sent.
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.POST);
    startMainTask("OSA SERVICE CALL");
    ODataResponse response = null;
    try {
      final AddReferenceRequest request = addReferenceRequest(entityId, referenceId, referenceEntitySetName, referenceName);
      response = ((AddReferenceRequestImpl) request).execute();
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      handleInboundEntity(new ArrayList());
      this.postProcessResponse(response);
    }
  }

  /**
   * Replaces a single-valued reference; the request comes from updateReferenceRequest, which adds
   * a cast when the link is declared on a derived type.
   */
  protected void updateGenericReference(final String entityId, final String referenceId,
      final String referenceEntitySetName, final String referenceName) {
    initTimer(
        new OsaTimer(
            String.format("Client execute [updateGenericReference] request for EntitySet: %s",
                getName()), LOG));
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.PUT);
    startMainTask("OSA SERVICE CALL");
    ODataResponse response = null;
    try {
      final UpdateReferenceRequest request = updateReferenceRequest(entityId, referenceId, referenceEntitySetName, referenceName);
      response = ((UpdateReferenceRequestImpl) request).execute();
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      handleInboundEntity(new ArrayList());
      this.postProcessResponse(response);
    }
  }

  /**
   * Removes one reference; builds the request directly with the same argument order as
   * deleteReferenceRequest and no type cast.
   */
  protected void deleteGenericReference(final String id, final String linkedId,
      final String linkedEntitySetName, final String linkName) {
    initTimer(
        new OsaTimer(
            String.format("Client execute [deleteGenericReference] request for EntitySet: %s",
                getName()), LOG));
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.DELETE);
    startMainTask("OSA SERVICE CALL");
    ODataResponse response = null;
    try {
      final QueryBuilder queryBuilder = new QueryBuilder.BuilderOData4().build();
      setCustomHeaders(queryBuilder);
      final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
      final DeleteReferenceRequest request = requestBuilder.deleteReferenceRequest(consumerFactory, getName(), id, linkedEntitySetName, linkedId, linkName);
      response = ((DeleteReferenceRequestImpl) request).execute();
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      handleInboundEntity(new ArrayList());
      this.postProcessResponse(response);
    }
  }

  protected void deleteGenericReference(final String id, final List<String> linkedIdList,
                                 final String linkedEntitySetName, final String linkName) {
    // Each linked id becomes its own request with its own timer, so a handled failure on one id
    // does not stop the loop from trying the rest.
    for (String linkedId : linkedIdList) {
      this.deleteGenericReference(id, linkedId, linkedEntitySetName, linkName);
    }
  }

  protected void addGenericReferences(final String id, final List<String> linkedIdList,
                                      final String linkedEntitySetName, final String linkName) {
    // One add request per linked id, in list order; an empty list sends nothing.
    for (final String linkedId : linkedIdList) {
      this.createGenericReference(id, linkedId, linkedEntitySetName, linkName);
    }
  }

  protected <E extends AbstractEntity> E loadGenericReference(final String id, final String linkName) {
    // A default builder, so only the subclass headers are applied.
    return this.loadGenericReference(id, linkName, new QueryBuilder.BuilderOData4().build());
  }

  /**
   * Loads the single entity behind a navigation link; conversion happens after the finally block,
   * outside the exception handler.
   */
  protected <E extends AbstractEntity> E loadGenericReference(final String id, final String linkName,
                                                              final QueryBuilder queryBuilder) {
    initTimer(new OsaTimer(
        String.format("Client execute [loadGenericReference] request for EntitySet: %s",
            getName()), LOG));
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.GET);
    startMainTask("OSA SERVICE CALL");
    ODataRetrieveResponse<ClientEntity> response = null;
    E entity = null;
    try {
      setCustomHeaders(queryBuilder);
      final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
      // Non-null only when the link is declared on a type derived from the set's type, in which
      // case the request path needs that cast.
      final String cast = getCastTypeName(linkName);
      // The reference class is resolved from the link's target type, not the set's type.
      final GetReferenceRequest<T> request = requestBuilder.getReferenceRequest(consumerFactory, getName(), cast, id, linkName, this.resolveReference(linkName));
      response = ((GetEntityRequestImpl) request).execute();
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      handleInboundEntity(new ArrayList());
      this.postProcessResponse(response);
    }
    // Runs after the finally block, so a conversion failure raised by
    // buildReferenceFromClientEntity reaches the caller directly instead of going through
    // handleException.
    startTimer("Client convert OData object to OSA object");
    if (response != null) {
      final ODataFormat oDataFormat = consumerFactory.getConsumer().getClient().getFormat();
      // A null body yields null, since buildReferenceFromClientEntity returns null for a null
      // client entity.
      entity = (E) buildReferenceFromClientEntity(response.getBody(), id, linkName, oDataFormat);
    }
    stopTimer();
    return entity;
  }

  protected <E extends AbstractEntity> EntityCollection<E> loadGenericReferences(final String id, final String linkName) {
    // A default builder, so only the subclass headers are applied.
    return this.loadGenericReferences(id, linkName, new QueryBuilder.BuilderOData4().build());
  }


  /**
   * Loads all entities behind a collection-valued link and converts each, using the link's target
   * type as the fallback type name.
   */
  protected <E extends AbstractEntity> EntityCollection<E> loadGenericReferences(final String id, final String linkName,
                                                                                 final QueryBuilder queryBuilder) {
    initTimer(new OsaTimer(
        String.format("Client execute [loadGenericReferences] request for EntitySet: %s",
            getName()), LOG));
    this.handleOutboundEntity(new ArrayList(), ODataHttpMethod.GET);
    ODataRetrieveResponse<ClientEntitySet> response = null;
    final EntityCollection<E> entityCollection = new EntityCollection<>();
    final List<E> entities = new ArrayList<>();
    try {
      startMainTask("OSA SERVICE CALL");
      setCustomHeaders(queryBuilder);
      final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
      // The same cast rule as the single-reference load: a derived containing type is named,
      // otherwise null.
      final String cast = getCastTypeName(linkName);
      GetReferencesRequest<EntityCollection<AbstractEntity>> request = requestBuilder
              .getReferencesRequest(consumerFactory, getName(), cast, id, linkName, this.resolveReference(linkName));
      response = ((GetEntitiesRequestImpl) request).execute();
      stopTimer();
      startTimer("Client convert OData object to OSA object");
      if (response != null) {
        final ClientEntitySet clientInvokeResult = response.getBody();
        final List<ClientEntity> clientEntityCollection = clientInvokeResult.getEntities();
        final ODataFormat oDataFormat = consumerFactory.getConsumer().getClient().getFormat();
        // Resolved once for all items; it throws when no type in the set's hierarchy declares the
        // link, which then goes to the handler.
        final String refTypeFQN = getReferenceTypeFQN(linkName);
        // Each item's own type data can narrow the fallback, so mixed derived types in the link
        // are converted into their own classes.
        for (ClientEntity clientEntity : clientEntityCollection)
          entities.add((E) oDataConverter.fromOClientEntity(
              clientEntity, ClientEdmxUtil.getEntityEdmFQN(null, clientEntity, refTypeFQN), oDataFormat));
        entityCollection.setEntities(entities);
        // Only the next link and count are copied for references; no delta link is read on this
        // path.
        if (clientInvokeResult.getNext() != null)
          entityCollection.setNext(clientInvokeResult.getNext());
        if (clientInvokeResult.getCount() != null)
          entityCollection.setCount(clientInvokeResult.getCount());
      }
    } catch (Exception e) {
      this.handleException(e);
    } finally {
      stopTimer();
      printTimerResults();
      // Unlike getEntities, the inbound hook receives an empty list, not the converted references.
      this.handleInboundEntity(new ArrayList());
      this.postProcessResponse(response);
    }
    return entityCollection;
  }

  public <E extends AbstractEntity> GetReferencesRequest<EntityCollection<E>> getReferencesRequest(final String entityId, final String referenceName) {
    return getReferencesRequest(entityId, referenceName, new QueryBuilder.BuilderOData4().build());
  }

  public <E extends AbstractEntity> GetReferencesRequest<EntityCollection<E>> getReferencesRequest(final String entityId, final String referenceName,
                                                                        final QueryBuilder queryBuilder) {
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // Adds a cast when the link lives on a derived type of the set's entity type.
    String cast = getCastTypeName(referenceName);
    return requestBuilder.getReferencesRequest(consumerFactory, getName(), cast, entityId, referenceName, this.resolveReference(referenceName));
  }

  public AddReferenceRequest addReferenceRequest(final String entityId, final String referenceId,
      final String referenceEntitySetName, final String referenceName) {
    QueryBuilder queryBuilder = new QueryBuilder.BuilderOData4().build();
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // No cast is computed for adding a reference, unlike the get and update reference requests.
    return requestBuilder.addReferenceRequest(consumerFactory, getName(), entityId, referenceEntitySetName, referenceId, referenceName);
  }

  public <R extends AbstractEntity> GetReferenceRequest<R> getReferenceRequest(final String entityId, final String referenceName) {
    return getReferenceRequest(entityId, referenceName, new QueryBuilder.BuilderOData4().build());
  }

  public <R extends AbstractEntity> GetReferenceRequest<R> getReferenceRequest(final String entityId, final String referenceName,
                                                              final QueryBuilder queryBuilder) {
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    String cast = getCastTypeName(referenceName);
    // The reference class comes from the link's target type, so the response can be typed as R.
    return requestBuilder.getReferenceRequest(consumerFactory, getName(), cast, entityId, referenceName, this.resolveReference(referenceName));
  }

  public UpdateReferenceRequest updateReferenceRequest(final String entityId, final String referenceId,
                                                       final String referenceEntitySetName, final String referenceName) {
    QueryBuilder queryBuilder = new QueryBuilder.BuilderOData4().build();
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    String cast = getCastTypeName(referenceName);
    // Computes the cast like the get requests, so a link declared on a derived type can be updated
    // through the base set.
    return requestBuilder.updateReferenceRequest(consumerFactory, getName(), cast, entityId, referenceEntitySetName, referenceId, referenceName);
  }

  public DeleteReferenceRequest deleteReferenceRequest(final String entityId, final String referenceId,
                                                       final String referenceEntitySetName, final String referenceName) {
    QueryBuilder queryBuilder = new QueryBuilder.BuilderOData4().build();
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // Built without a cast, in the same argument order the delete path uses.
    return requestBuilder.deleteReferenceRequest(consumerFactory, getName(), entityId, referenceEntitySetName, referenceId, referenceName);
  }

  public CreateEntityRequest createEntityRequest(final EntityContainer entityContainer) {
    // Container-based requests do not add the Prefer return-representation header that the T-based
    // update adds.
    QueryBuilder queryBuilder = new QueryBuilder.BuilderOData4().build();
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    return requestBuilder.createEntityRequest(consumerFactory, getName(), entityContainer);
  }

  public UpdateEntityRequest updateEntityRequest(final EntityContainer entityContainer) {
    // PATCH by default, mapped by bindUpdateType to a partial update.
    return this.updateEntityRequest(entityContainer, UpdateMethod.PATCH);
  }

  public UpdateEntityRequest updateEntityRequest(final EntityContainer entityContainer, final UpdateMethod updateMethod) {
    QueryBuilder queryBuilder = new QueryBuilder.BuilderOData4().build();
    setCustomHeaders(queryBuilder);
    final RequestBuilder requestBuilder = new RequestBuilder(queryBuilder);
    // The container is handed to the builder as a whole, so any related entities it holds travel
    // with the request.
    return requestBuilder.updateEntityRequest(consumerFactory, getName(), bindUpdateType(updateMethod), entityContainer);
  }

  /**
   * Converts a link target into an entity, typed from the entity's own data with the link's target
   * type as fallback.
   */
  private <E extends AbstractEntity> E buildReferenceFromClientEntity(final ClientEntity clientEntity, final String id,
                                                          final String linkName, final ODataFormat oDataFormat) {
    if (clientEntity == null)
      return null;
    E entity = null;
    try {
      final String fqName = ClientEdmxUtil.getEntityEdmFQN(null, clientEntity, getReferenceTypeFQN(linkName));
      if (this.getLog().isDebugEnabled())
        this.getLog().debug("loadLink() returned: {}", fqName);
      entity = (E) oDataConverter
          .fromOClientEntity(clientEntity, fqName, oDataFormat);
    } catch (Exception e) {
      // Wraps any conversion failure in OsaRuntimeException with a message built from the set
      // name, the id and the link name, keeping the original exception as cause.
      throw new OsaRuntimeException(Utils.formatErrorMessage("Failed convert entity: [",
          this.getName(), "(", id, ")/", linkName,"]", e), e);
    }
    return entity;
  }

  /**
   * Qualified name of the navigation property's target type. A null link name gives the set's type.
   */
  private String getReferenceTypeFQN(final String linkName) {
    if (linkName == null)
      return this.getEntityFQN();
    // The link may be declared on the set's type or only on a derived type; both are searched.
    EdmEntityType edmType = findContainingType(linkName);
    // No declaring type anywhere in the hierarchy means the link name is unknown, which is
    // reported as an error instead of a null.
    if (edmType == null)
      throw new OsaRuntimeException("Reference no found: " + linkName);
    // Returns the qualified name of the entity type the navigation property points to.
    return edmType.getNavigationProperty(linkName).getType().getFullQualifiedName().getFullQualifiedNameAsString();
  }

  private UpdateType bindUpdateType(final UpdateMethod updateMethod) {
    UpdateType updateType;
    // Only PUT maps to REPLACE; PATCH and any other method fall through to a partial PATCH.
    if (updateMethod == UpdateMethod.PUT)
      updateType = UpdateType.REPLACE;
    else
      updateType = UpdateType.PATCH;
    return updateType;
  }

  private String getRequestedType(final Class clazz) {
    // Null signals no type cast: asking for the set's own class needs none, while a subclass
    // yields its OData type name.
    if (getEntityClass().equals(clazz))
      return null;
    else
      return Utils.getODataTypeName(clazz);
  }

  private Class<AbstractEntity> resolveReference() {
    // Maps the set's entity type name to its registered Java class, used by the builder to type
    // responses.
    return oDataConverter.getOsaClass(this.getEntityFQN());
  }

  private Class<AbstractEntity> resolveReference(final String linkName) {
    // Same lookup for a link's target type; getReferenceTypeFQN throws when the link is unknown.
    return oDataConverter.getOsaClass(getReferenceTypeFQN(linkName));
  }

  private EdmEntityType findContainingType(final String linkName) {
    // The set's own type is checked first, so a link declared there wins over one with the same
    // name on a derived type.
    final EdmEntityType current = oDataConverter.getEdm().getEntityType(new FullQualifiedName(this.getEntityFQN()));
    if (current.getNavigationProperty(linkName) != null)
      return current;
    // Descendants are searched in schema order and the first one declaring the link is used; null
    // means no type in the hierarchy has it.
    return getDescendants()
        .stream()
        .filter(e -> e.getNavigationProperty(linkName) != null)
        .findFirst()
        .orElse(null);
  }

  private List<EdmEntityType> getDescendants() {
    // Only the schema holding the set's type is scanned, so derived types declared in another
    // namespace are never found.
    String namespace = oDataConverter.getEdm().getEntityType(new FullQualifiedName(this.getEntityFQN())).getNamespace();
    // Keeps every entity type in that schema whose base-type chain reaches the set's type, at any
    // depth.
    return oDataConverter.getEdm().getSchema(namespace).getEntityTypes().stream()
        .filter(this::isDescendant)
        .collect(Collectors.toList());
  }

  private boolean isDescendant(final EdmEntityType entityType) {
    // A root type has no base, so it can never be a descendant; this also ends the recursion.
    if (entityType.getBaseType() == null)
      return false;
    if (entityType.getBaseType().getFullQualifiedName().getFullQualifiedNameAsString().equals(getEntityFQN()))
      return true;
    // Walks up one level at a time: if C extends B extends the set's type A, C's base B is not A,
    // so the call repeats on B, whose base is A, giving true.
    return isDescendant(entityType.getBaseType());
  }

  private String getCastTypeName(final String linkName) {
    String cast = null;
    // Finds where the link is declared; if that type is the set's own type, no cast is needed.
    EdmEntityType edmEntityType = findContainingType(linkName);
    if (edmEntityType != null) {
      String containingTypeName = edmEntityType.getFullQualifiedName().getFullQualifiedNameAsString();
      // A cast is returned only for a derived declaring type, for example a link defined on a
      // subtype of the set's type gives that subtype's qualified name.
      if (containingTypeName != null && !getEntityFQN().equals(containingTypeName))
        cast = containingTypeName;
    }
    return cast;
  }

  /**
   * Subclass hook applied to every builder before a request is created; it receives the builder
   * that is then passed to RequestBuilder.
   */
  protected abstract void setCustomHeaders(QueryBuilder queryBuilder);
  protected abstract Map<String,String> getExtraHeaders();
  /**
   * Qualified name of the set's entity type; it is the fallback type for conversion, the start of
   * descendant searches and the reference for cast decisions.
   */
  protected abstract String getEntityFQN();

}
