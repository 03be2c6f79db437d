package com.calvelio.osa.odata4j.core.server;

import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.commons.exceptions.OsaValidationException;
import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.Delta;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaStreamContext;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.odata.commons.core.WrappedType;
import com.calvelio.osa.odata.commons.core.annotations.HandlesExpand;
import com.calvelio.osa.odata.commons.core.annotations.RepositoryBehavior;
import com.calvelio.osa.odata.commons.core.client.FilterQueryGenerator;
import com.calvelio.osa.odata.commons.core.config.InstanceConfiguration;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;
import com.calvelio.osa.odata.commons.core.server.ExpandNode;
import com.calvelio.osa.odata.commons.core.server.HeadersContext;
import com.calvelio.osa.odata.commons.core.server.QueryHolder;
import com.calvelio.osa.odata.commons.core.server.ServiceOperations;
import com.calvelio.osa.odata.commons.core.server.repository.Repository;
import com.calvelio.osa.odata.commons.core.server.repository.ResourceRepository;
import com.calvelio.osa.odata.commons.core.server.repository.UpdatableRepository;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.odata4j.core.DeltaImpl;
import com.calvelio.osa.odata4j.core.config.DefaultODataConfiguration;
import com.calvelio.osa.odata4j.core.config.OSAEdmGenerator;
import com.calvelio.osa.odata4j.core.server.operations.EdmEntitySetHelper;
import com.calvelio.osa.odata4j.core.server.operations.FilterQueryConverter;
import com.calvelio.osa.odata4j.core.server.operations.OperationResolver;
import com.calvelio.osa.odata4j.core.server.operations.QueryOperation;
import com.calvelio.osa.odata4j.core.utils.EdmxUtils;
import com.calvelio.osa.odata4j.core.utils.InternalUtils;
import com.calvelio.osa.odata4j.core.utils.ODataConverter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.jaxrs.impl.UriInfoImpl;
import org.core4j.Enumerable;
import org.core4j.Func1;
import org.core4j.Predicate1;
import org.odata4j.core.Guid;
import org.odata4j.core.OCollection;
import org.odata4j.core.OComplexObject;
import org.odata4j.core.OComplexObjects;
import org.odata4j.core.ODataBatchUriInfo;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OExtension;
import org.odata4j.core.OFunctionParameter;
import org.odata4j.core.OLink;
import org.odata4j.core.OObject;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.core.OSimpleObject;
import org.odata4j.core.OStructuralObject;
import org.odata4j.edm.EdmAssociation;
import org.odata4j.edm.EdmAssociationEnd;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntityContainer;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.edm.EdmFunctionParameter;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmPropertyBase;
import org.odata4j.edm.EdmSchema;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmStructuralType;
import org.odata4j.edm.EdmType;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.expression.BoolCommonExpression;
import org.odata4j.expression.EntitySimpleProperty;
import org.odata4j.expression.OrderByExpression;
import org.odata4j.producer.BaseResponse;
import org.odata4j.producer.CollectionResponse;
import org.odata4j.producer.ComplexObjectResponse;
import org.odata4j.producer.CountResponse;
import org.odata4j.producer.EntitiesResponse;
import org.odata4j.producer.EntityIdResponse;
import org.odata4j.producer.EntityQueryInfo;
import org.odata4j.producer.EntityResponse;
import org.odata4j.producer.ErrorResponseExtension;
import org.odata4j.producer.InlineCount;
import org.odata4j.producer.ODataContext;
import org.odata4j.producer.ODataHeadersContext;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.OMediaLinkExtension;
import org.odata4j.producer.OMediaLinkExtensions;
import org.odata4j.producer.PropertyPathHelper;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.Responses;
import org.odata4j.producer.edm.MetadataProducer;
import org.odata4j.producer.inmemory.InMemoryEvaluation;
import org.odata4j.producer.inmemory.PropertyModel;
import org.odata4j.producer.resources.BaseResource;
import org.odata4j.producer.resources.HeaderMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.StringUtils;

/**
 * Abstract odata4j producer bound to Spring bean lookup. One instance serves all threads, so
 * anything that belongs to a single request must go into the ThreadLocal fields, and
 * clearThreadLocals must run before the thread serves another request.
 */
public abstract class OSAODataProducer implements ODataProducer, ApplicationContextAware {

    /**
     * LOG.
     */
    protected static final Logger LOG = LoggerFactory.getLogger(OSAODataProducer.class);

    /** FilterQueryGenerator. Generate $filter query string. */
    private static final FilterQueryGenerator filterGenerator = new FilterQueryGenerator(ODataVersion.V3);

    /**
     * Entity metadata.
     */
    protected EdmDataServices metadata;

    /** 
     * Active repository. 
     */
    private ThreadLocal<Repository<Object, Object>> currentRepository = new ThreadLocal<>();

    /**
     * osaEdmGenerator.
     */
    protected OSAEdmGenerator osaEdmGenerator;

    /**
     * Tail of the navigation chain for the current request. processNavPropertyRequest sets it to
     * the root operation, and executeQuery replaces it with each operation it runs, so afterwards
     * it holds the last segment that was executed. getNavProperty, getNavPropertyCount and
     * getNavigationPropertyId read their result from it.
     */
    private ThreadLocal<QueryOperation> resultQueryOperation = new ThreadLocal<>();
    /**
     * Top-level expand nodes of the current request, keyed by the first segment of each $expand
     * path. resolveExpandNodes replaces the map on every call, so a second call drops the nodes of
     * the first one. expandAll does nothing while the map is null.
     */
    protected ThreadLocal<Map<String, ExpandNode>> expandNodes = new ThreadLocal<>();

    /**
     * Spring context.
     */
    private ApplicationContext applicationContext;

    /**
     * Repositories cached by entity set name.
     */
    private Map<String, Repository<Object, Object>> repositoryMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Service operations cached by operation set name.
     */
    private Map<String, ServiceOperations> operationMap = Collections.synchronizedMap(new HashMap<>());
    
    /**
     * odataConverter.
     */
    protected ODataConverter<ODataType> oDataConverter;

    protected String instanceId;

    /**
     * Returned by findExtension for OMediaLinkExtensions; each create call yields a new
     * MediaLinkExtension that works through this producer's members.
     */
    protected OMediaLinkExtensions extensionFactory = new MediaLinkExtensionFactory();

    /**
     * Returned by findExtension for ErrorResponseExtension; it answers true for every error, so
     * inner error details are included in error responses.
     */
    protected ErrorResponseExtension extensionErrorFactory = new ErrorResponseExtensionFactory();

    /**
     * Configuration source for the flags read at construction and in loadRepositories, and for the
     * page size and default $top lookups, which are keyed by entity set name plus the tenant and
     * product held in the ThreadLocals.
     */
    protected DomainConfiguration domainConfiguration;

    /**
     * InstanceConfiguration.
     */
    protected InstanceConfiguration instanceConfiguration;

    /**
     * tenantName - Tenant Name - Saved in thread local for each request
     */
    protected ThreadLocal<String> tenantName = new ThreadLocal<String>();
    
    /**
     * productId - Product Id  - Saved in thread local for each request
     */
    protected ThreadLocal<String> productId = new ThreadLocal<String>();
    
    /**
     * Producer configuration.
    */
    protected DefaultODataConfiguration configuration = null;

    /**
    * isMeasurement.
    */
    protected boolean isMeasurement;

    /**
    * Define, whether expands are paginated as top level entities.
    */
    protected boolean expandsPagination = true;

    /**
     * Flag defines when need to validate request.
     */
    protected boolean validationRequestEnabled;

    /**
     * isClearMDC.
     */
    protected boolean isClearMDC;

    /**
     * Request param name.
     */
    private static final String REQUEST_PARAM = "request";


    /**
     * Copies the collaborators out of the configuration, then reads two flags. odata.mdc.clear
     * goes through Boolean.parseBoolean, so a missing value means false, and
     * validation.request.enabled defaults to false. loadRepositories runs last so that metadata is
     * built before any request method reads it. Because it is overridable and called from the
     * constructor, a subclass override runs before that subclass's own field initializers.
     */
    protected OSAODataProducer(DefaultODataConfiguration configuration) {
        super();

        this.osaEdmGenerator = configuration.getEdmGenerator();
        this.domainConfiguration = configuration.getDomainConfiguration();
        this.oDataConverter = configuration.getOdataConverter();
        this.instanceConfiguration = configuration.getInstanceConfiguration();
        this.isClearMDC = Boolean.parseBoolean(configuration.getDomainConfiguration()
                .getConfigurationProperty("odata.mdc.clear"));
        this.validationRequestEnabled = domainConfiguration
                .getConfigurationPropertyAsBoolean("validation.request.enabled", false);

        this.loadRepositories();
    }

    /**
     * First call in most request methods, made before interceptors, authorization and the
     * repository call, so any per-request state a subclass needs must be set here.
     */
    protected abstract void fillContext(ODataContext context);

    /**
     * Fill Response Content context for logging.
     * @param mediaType response Media type
     * @param mediaEntityTag response Media ETag
     */
    protected abstract void fillResponseContent(String mediaType, String mediaEntityTag);

    /**
     * Called in executeFunction after the target method is resolved and before it is invoked, so
     * an exception thrown here stops the operation from running.
     */
    protected abstract void authorizeOperationsRequest(ServiceOperations serviceOperations, Method method);

    /**
     * Provide method to check Http method.
     */
    protected abstract void authorizeRepositoryRequest(Repository<?, ?> repository, ODataHttpMethod method);

    /**
     * Adapter between application exception and library exception.
     */
    protected abstract AbstractException createException(Response.Status status, String message, Throwable cause);

    /**
     * Adapter between application exception and library exception.
     */
    protected abstract AbstractException createException(Response.Status status, String message);
    
    /**
     * Adapter between application exception and library exception.
     */
    protected AbstractException createException(Throwable thr, String message) {
        // Maps a failure to an HTTP status: an OsaValidationException becomes 400 Bad Request and
        // any other throwable becomes 500, with the throwable kept as the cause.
        Response.Status errorStatus = Response.Status.INTERNAL_SERVER_ERROR;
        if(thr instanceof OsaValidationException) {
            errorStatus = Response.Status.BAD_REQUEST;
        }
        return createException(errorStatus, message, thr);
    }
    
    /**
     * Adapter between application exception and library exception.
     */
    protected abstract AbstractException createInvalidIdFault(Response.Status status, String message);

    /**
     * Get response content type.
     * @return media streaming content type
     */
    protected abstract String getResponseContentType();

    /**
     * Get media entity Etag.
     * @return media entity etag
     */
    protected abstract String getMediaEntityTag();

    /**
    *
    * @return OData converter
    */
    public ODataConverter<ODataType> getODataConverter() {
        return this.oDataConverter;
    }

    /**
     * Takes the EDM model from the generator. Every entity set, type and property lookup in this
     * class goes through the metadata field set here.
     */
    protected void buildMetadata() {
        this.metadata = this.osaEdmGenerator.getMetadata();
    }

    /**
     *
     * @return Meta Model Description for entities.
     */
    protected OSAEdmGenerator getOsaEdmGenerator() {
        return this.osaEdmGenerator;
    }

    /**
     *
     * @return Meta Model Description for entities.
     */
    public EdmDataServices getMetadata() {
        return metadata;
    }

    /**
     * Spring injects the context. resolveRepository and resolveServiceOperations query it lazily,
     * so it must be set before the first request reaches them.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Reads an entity set: resolves the optional type cast and $expand tree, builds a QueryHolder
     * limited by $top and page size, calls getAll on the set's repository, then filters, orders,
     * expands, skips and limits in memory for whatever the repository does not handle itself. The
     * finally block runs outbound interceptors on the built response, or on null when building
     * failed, and clears thread state.
     */
    public EntitiesResponse getEntities(ODataContext context, String entitySetName, String cast, QueryInfo queryInfo) {
        EntitiesResponse resultResponse = null;
        try {
            // initTimer and the other timer helpers only act when isMeasurement is true.
            initTimer(new OsaTimer("Service execute [getEntities] request for EntitySet: " + entitySetName, LOG));
            fillContext(context);
            handleInboundInterceptors(null, getHttpMethod(context));
            PropertyPathHelper pathHelper = buildPropertyPathHelper(context, queryInfo);
            EdmEntitySet edmEntitySet = metadata.findEdmEntitySet(entitySetName);
            // A cast names a derived entity type; with no cast, the empty Optional keeps the set's
            // base type.
            Optional<EdmEntityType> requestedType = Optional.ofNullable(cast).map(name -> (EdmEntityType) metadata.findEdmEntityType(name));

            QueryOperation operation = new QueryOperation(edmEntitySet, requestedType, null, entitySetName, null);

            // resolveExpandNodes replaces the expandNodes ThreadLocal, so the list on the next
            // line must be taken after it and not before.
            resolveExpandNodes(queryInfo.expand, entitySetName, requestedType);
            List<ExpandNode> expandNodeList = new ArrayList<>(expandNodes.get().values());
            operation.setExpandNodes(expandNodeList);
            startMainWatch();
            // Passing the entity set name makes buildQueryHolder apply the default $top and the
            // page-size cap to what the repository receives.
            QueryHolder queryHolder = buildQueryHolder(queryInfo, expandNodeList, context.getRequestHeadersContext(), entitySetName);
            operation.setQueryHolder(queryHolder);
            Repository<Object, Object> repository = resolveRepository(entitySetName);
            authorizeRepositoryRequest(repository, getHttpMethod(context));

            // The method name is used only to read annotations from the repository method. A cast
            // to a type named Car gives getAllCar, so a repository that handles expands for
            // derived types must annotate that method under that name.
            String methodName = "getAll";
            EntityCollection<Object> result;
            if (requestedType.isPresent()) {
                methodName += requestedType.get().getName();
                result = repository.getAll(Utils.findMappedClass(requestedType.get().getFullyQualifiedTypeName()), queryHolder);
            } else {
                result = repository.getAll(queryHolder);
            }

            operation.setRepositoryBehavior(Utils.getRepositoryBehavior(repository));
            operation.setMethodAnnotations(Utils.resolveDeclaredAnnotations(repository, methodName));

            // Only a null collection is treated as not found (404); an empty collection goes on to
            // build an empty feed.
            if (result == null) {
                String message = "No entities found in entityset " + entitySetName + " and query info " + queryInfo;
                throw createInvalidIdFault(Response.Status.NOT_FOUND, message);
            }

            stopTimer();
            startTimer("Service convert OSA object to OData object");
            // The property model used for in-memory $filter and $orderby comes from the cast
            // type's name when one was given, otherwise from the set's base type.
            resultResponse = getEntitiesResponse(pathHelper, queryInfo, edmEntitySet, result,
                osaEdmGenerator.getPropertyModelByTypeName(requestedType.map(EdmStructuralType::getName).orElse(edmEntitySet.getType().getName())),
                operation);

            stopTimer();
            return resultResponse;
        } catch (ODataProducerException | AbstractException e) {
            LOG.error(Utils.formatErrorMessage("Failed to get entities from ", entitySetName, e), e);
            stopWatchError();
            throw e;
        } catch (Exception e) {
            String errorMessage = Utils.formatErrorMessage("Failed to get entities from ", entitySetName, e);
            LOG.error(errorMessage, e);
            stopWatchError();
            throw createException(e, errorMessage);
        } finally {
            handleOutboundResponse(resultResponse);
            printTimerResults();
            clearThreadLocals();
        }
    }

    /**
     * Counts an entity set, optionally for a derived type, through getCount. No expand, query
     * holder or conversion is involved, and outbound interceptors receive null.
     */
    public CountResponse getEntitiesCount(ODataContext context, String entitySetName, String cast, QueryInfo queryInfo) {

        try {
            initTimer(new OsaTimer("Service execute [getCount] request for EntitySet: " + entitySetName, LOG));
            fillContext(context);
            handleInboundInterceptors(null, getHttpMethod(context));
            startMainWatch();
            Optional<EdmEntityType> derivedType = Optional.ofNullable(cast).map(name -> (EdmEntityType) this.getMetadata().findEdmEntityType(name));
            long count = getCount(entitySetName, derivedType, queryInfo);
            stopTimer();
            return Responses.count(count);
        } catch (ODataProducerException | AbstractException e) {
            LOG.error(Utils.formatErrorMessage("Failed get entities count from ", entitySetName, e), e);
            stopWatchError();
            throw e;
        } catch (Exception e) {
            String errorMessage = Utils.formatErrorMessage("Failed get entities count from ", entitySetName, e);
            LOG.error(errorMessage, e);
            stopWatchError();
            throw createException(e, errorMessage);
        } finally {
            handleOutboundInterceptors(null);
            printTimerResults();
            clearThreadLocals();
        }
    }

    /**
     * Reads a single entity by key. The key must be a single String value, and an empty string is
     * rejected with 400 before any repository call. The query holder is built without an entity
     * set name, so no $top or page size is applied, and the result is expanded before conversion.
     */
    public EntityResponse getEntity(ODataContext context, String entitySetName, String derivedType, OEntityKey entityKey, EntityQueryInfo queryInfo) {
        ODataType result = null;
        try {
            fillContext(context);
            handleInboundInterceptors(null, getHttpMethod(context));
            String id = (String) unwrapKey(entityKey);
            validateRequestId(id);
            initTimer(new OsaTimer(String.format("Service execute [getEntity] request for Entity: %s(%s)", entitySetName, entityKey.toKeyStringWithoutParentheses()), LOG));
            PropertyPathHelper pathHelper = buildPropertyPathHelper(context, queryInfo);
            EdmEntitySet edmEntitySet = metadata.findEdmEntitySet(entitySetName);
            Optional<EdmEntityType> requestedType = Optional.ofNullable(derivedType).map(name -> (EdmEntityType) metadata.findEdmEntityType(name));

            QueryOperation operation = new QueryOperation(edmEntitySet, requestedType, entityKey, entitySetName, null);

            resolveExpandNodes(queryInfo.expand, entitySetName, requestedType);
            List<ExpandNode> expandNodeList = new ArrayList<>(expandNodes.get().values());
            operation.setExpandNodes(expandNodeList);
            startMainWatch();
            Repository<Object, Object> repository = resolveRepository(entitySetName);
            authorizeRepositoryRequest(repository, getHttpMethod(context));

            QueryHolder queryHolder = buildQueryHolder(queryInfo, expandNodeList, context.getRequestHeadersContext());
            operation.setQueryHolder(queryHolder);

            String methodName = "getOne";
            // With a derived type, the repository receives the mapped domain class and the
            // annotations are read from getOne plus the type name, for example getOneCar.
            if (derivedType != null) {
                methodName += ((EdmEntityType) metadata.findEdmEntityType(derivedType)).getName();
                Class<ODataType> clazz = Utils.findMappedClass(derivedType);
                result = (ODataType) repository.getOne(clazz, queryHolder, id);
            } else {
                result = (ODataType) repository.getOne(queryHolder, id);
            }

            operation.setResult(result);
            operation.setRepositoryBehavior(Utils.getRepositoryBehavior(repository));
            operation.setMethodAnnotations(Utils.resolveDeclaredAnnotations(repository, methodName));

            if (result == null) {
                String message = "No entity found in entityset " + entitySetName + " for key " + entityKey.toKeyStringWithoutParentheses() + " and query info " + queryInfo;
                throw createInvalidIdFault(Response.Status.NOT_FOUND, message);
            }

            // Expansion runs over a one-element sequence so the same expandAll path used for feeds
            // also fills this entity's navigation properties.
            expandAll(Enumerable.create(new Object[] { result }), operation);

            stopTimer();
            startTimer("Service convert OSA object to OData object");
            EntityResponse resultResponse = getEntityResponse(edmEntitySet, result, pathHelper);
            stopTimer();
            return resultResponse;
        } catch (ODataProducerException | AbstractException e) {
            LOG.error(Utils.formatErrorMessage("Failed to get an entity from ", entitySetName, e), e);
            stopWatchError();
            throw e;
        } catch (Exception e) {
            String errorMessage = Utils.formatErrorMessage("Failed to get an entity from ", entitySetName, e);
            LOG.error(errorMessage, e);
            stopWatchError();
            throw createException(e, errorMessage);
        } finally {
            // Outbound interceptors receive the loaded domain object, or null if the call failed
            // before one was loaded.
            handleOutboundODataType(result);
            printTimerResults();
            clearThreadLocals();
        }
    }

    /**
     * Serves paths below an entity, such as Orders('a')/Customer or Customer/Name. The whole path
     * is turned into a chain of QueryOperation objects, each executed against its entity set's
     * repository using the previous segment's key. The tail of the chain then decides the
     * response: a simple property, a feed for a to-many segment without key, or a single entity.
     */
    public BaseResponse getNavProperty(ODataContext context, String entitySetName, String entityCast, OEntityKey entityKey, String navProp, QueryInfo queryInfo) {
        String navigationItem = navProp;
        BaseResponse resultResponse = null;
        try {
            fillContext(context);
            handleInboundInterceptors(null, getHttpMethod(context));
            initTimer(new OsaTimer("Service execute [getNavigationProperty] request for EntitySet: " + entitySetName, LOG));
            startMainWatch();
            String id = (String) unwrapKey(entityKey);
            validateRequestId(id);
            // A trailing /$value, also when followed by a slash or query string, is removed before
            // the path is parsed; for example Photo/$value becomes Photo. replace removes every
            // occurrence of /$value in the string.
            if (navigationItem.endsWith("/$value") || navigationItem.endsWith("/$value/")
                || navigationItem.contains("/$value?") || navigationItem.contains("/$value/?")) {
                navigationItem = navigationItem.replace("/$value", "");
            }
            PropertyPathHelper pathHelper = buildPropertyPathHelper(context, queryInfo);
            Optional<EdmEntityType> requestedType = Optional.ofNullable(entityCast).map(name -> (EdmEntityType) metadata.findEdmEntityType(name));

            // The last argument is the count flag; false here, so the final segment returns data
            // rather than a count.
            OSAODataContext osaoDataContext = new OSAODataContext(entitySetName, metadata.getEdmEntitySet(entitySetName), requestedType, navigationItem, entityKey,
                queryInfo, pathHelper, false);
            processNavPropertyRequest(osaoDataContext, context.getRequestHeadersContext());
            Object result = resultQueryOperation.get().getResult();
            stopTimer();
            startTimer("Service convert OSA object to OData object");
            // The path ended in a simple property. The owning entity is loaded again from the tail
            // operation's repository, keyed by getNavigationPropertyId, and the property is read
            // from it.
            if (resultQueryOperation.get().getSimplePropertyBase() != null) {
                Repository<Object, Object> repository = resolveRepository(resultQueryOperation.get().getEdmEntitySet().getName());
                authorizeRepositoryRequest(repository, getHttpMethod(context));
                Object propResult = repository.getOne(new QueryHolderImpl(), getNavigationPropertyId());
                resultResponse = getPropertyResponse(resultQueryOperation.get().getSimplePropertyBase(), propResult);
            } else if (resultQueryOperation.get().isSelectMany()) {
                resultResponse = getEntitiesResponse(pathHelper, queryInfo, resultQueryOperation.get().getEdmEntitySet(), (EntityCollection<Object>) result,
                    osaEdmGenerator.getPropertyModelByTypeName(requestedType.map(EdmStructuralType::getName)
                        .orElse(resultQueryOperation.get().getEdmEntitySet().getType().getName())), resultQueryOperation.get(), true);
            } else {
                expandAll(Enumerable.create(result), resultQueryOperation.get());
                resultResponse = getEntityResponse(resultQueryOperation.get().getEdmEntitySet(), result, pathHelper);
            }

            return resultResponse;
        } catch (ODataProducerException | AbstractException e) {
            LOG.error(Utils.formatErrorMessage("Failed to get related entity from ", entitySetName, e), e);
            throw e;
        } catch (Throwable e) {
            String errorMessage = Utils.formatErrorMessage("Failed to get related entity from ", entitySetName, e);
            LOG.error(errorMessage, e);
            throw createException(e, errorMessage);
        } finally {
            handleOutboundResponse(resultResponse);
            stopTimer();
            printTimerResults();
            clearThreadLocals();
        }
    }

    /**
     * Same path handling as getNavProperty, but the final segment is marked as a count request,
     * and the tail operation's result must be a Long. The path helper is built without page sizes
     * because no entities are rendered.
     */
    public CountResponse getNavPropertyCount(ODataContext context, String entitySetName, String entityCast, OEntityKey entityKey, String navProp, QueryInfo queryInfo) {
        try {
            fillContext(context);
            handleInboundInterceptors(null, getHttpMethod(context));
            initTimer(new OsaTimer("Service execute [getCount] request for EntitySet: " + entitySetName, LOG));
            startMainWatch();
            String id = (String) unwrapKey(entityKey);
            validateRequestId(id);
            PropertyPathHelper pathHelper = new PropertyPathHelper(queryInfo, getForwardedHost(context));

            Optional<EdmEntityType> requestedType = Optional.ofNullable(entityCast).map(name -> (EdmEntityType) metadata.findEdmEntityType(name));

            OSAODataContext osaoDataContext = new OSAODataContext(entitySetName, metadata.getEdmEntitySet(entitySetName), requestedType, navProp, entityKey, queryInfo,
                pathHelper, true);
            processNavPropertyRequest(osaoDataContext, context.getRequestHeadersContext());
            Long count = (Long) resultQueryOperation.get().getResult();
            CountResponse response = Responses.count(count);
            return response;
        } catch (ODataProducerException | AbstractException e) {
            LOG.error(Utils.formatErrorMessage("Failed to get related entity count from ", entitySetName, e), e);
            throw e;
        } catch (Throwable e) {
            String errorMessage = Utils.formatErrorMessage("Failed to get related entity count from ", entitySetName, e);
            LOG.error(errorMessage, e);
            throw createException(e, errorMessage);
        } finally {
            handleOutboundInterceptors(null);
            stopTimer();
            printTimerResults();
            clearThreadLocals();
        }
    }

    /**
     * Creates an entity: the repository must be an UpdatableRepository, otherwise 500. The
     * incoming OEntity is converted to a domain object, with validation when
     * validationRequestEnabled is set, passed through inbound interceptors, and its bound links
     * are resolved into related domain objects before save. The response is built from the same
     * object that was passed to save.
     */
    public EntityResponse createEntity(ODataContext context, String entitySetName, OEntity entity) {
        ODataType domainEntity = null;
        try {
            initTimer(new OsaTimer(String.format("Service execute [saveEntity] request for EntitySet: %s", entitySetName), LOG));
            fillContext(context);
            PropertyPathHelper pathHelper = new PropertyPathHelper();
            Repository<Object, Object> repository = resolveRepository(entitySetName);
            authorizeRepositoryRequest(repository, getHttpMethod(context));
            if (!(repository instanceof UpdatableRepository)) {
                throw createException(Response.Status.INTERNAL_SERVER_ERROR,
                    Utils.formatErrorMessage("Failed to create an entity for ", entitySetName, ": repository is not instance of UpdatableRepository"));
            }
            startTimer("Service convert OData object to OSA object");
            domainEntity = oDataConverter.fromOEntity(entity, entity.getEntityType().getFullyQualifiedTypeName(), validationRequestEnabled);
            // Inbound interceptors run once here with the converted entity, not earlier with null
            // as in the read methods.
            handleInboundODataType(domainEntity, getHttpMethod(context));
            processLinks(domainEntity, entity);
            stopTimer();
            startMainWatch();
            ((UpdatableRepository<Object, Object>) repository).save(domainEntity);
            stopTimer();
            startTimer("Service convert OSA object to OData object");
            EntityResponse response = getEntityResponse(metadata.getEdmEntitySet(entitySetName), domainEntity, pathHelper);
            stopTimer();
            return response;
        } catch (ODataProducerException | AbstractException e) {
            LOG.error(Utils.formatErrorMessage("Failed to create an entity for ", entitySetName, e), e);
            stopWatchError();
            throw e;
        } catch (Exception e) {
            String errorMessage = Utils.formatErrorMessage("Failed to create an entity for ", entitySetName, e);
            LOG.error(errorMessage, e);
            stopWatchError();
            throw createException(e, errorMessage);
        } finally {
            handleOutboundODataType(domainEntity);
            printTimerResults();
            clearThreadLocals();
        }
    }

    /**
     * Creating an entity through a navigation property is not supported and always answers 501 Not
     * Implemented after filling the context.
     */
    public EntityResponse createEntity(ODataContext context, String entitySetName, OEntityKey entityKey, String navProp, OEntity entity) {
        fillContext(context);
        throw createException(Response.Status.NOT_IMPLEMENTED, "Not implemented");
    }

    /**
     * Deletes by key. A cast differing from the set's base type passes the mapped class to remove;
     * a repository that is not an UpdatableRepository is neither authorized nor called, and the
     * request ends without an error.
     */
    public void deleteEntity(ODataContext context, String entitySetName, String derivedType, OEntityKey entityKey) {
        fillContext(context);
        handleInboundInterceptors(null, getHttpMethod(context));
        String id = (String) unwrapKey(entityKey);
        initTimer(new OsaTimer(String.format("Service execute [deleteEntity] request for entity: %s(%s)", entitySetName, entityKey.toKeyStringWithoutParentheses()), LOG));

        try {
            validateRequestId(id);
            startMainWatch();
            Repository<Object, Object> repository = resolveRepository(entitySetName);
            EdmEntitySet edmEntitySet = metadata.findEdmEntitySet(entitySetName);
            if (repository instanceof UpdatableRepository) {
                authorizeRepositoryRequest(repository, getHttpMethod(context));
                // A cast equal to the set's own type name is treated like no cast.
                if (derivedType != null && !edmEntitySet.getType().getFullyQualifiedTypeName().equals(derivedType)) {
                    Class<ODataType> clazz = Utils.findMappedClass(derivedType);
                    ((UpdatableRepository) repository).remove(clazz, unwrapKey(entityKey));
                } else {
                    ((UpdatableRepository) repository).remove(unwrapKey(entityKey));
                }

            }
            stopTimer();
        } catch (ODataProducerException | AbstractException e) {
            LOG.error(Utils.formatErrorMessage("Failed to delete an entity from ", entitySetName, e), e);
            stopWatchError();
            throw e;
        } catch (Exception e) {
            String errorMessage = Utils.formatErrorMessage("Failed to delete an entity from ", entitySetName, e);
            LOG.error(errorMessage, e);
            stopWatchError();
            throw createException(e, errorMessage);
        } finally {
            handleOutboundInterceptors(null);
            printTimerResults();
            clearThreadLocals();
        }
    }

    /**
     * MERGE and PUT share updateMergeEntity, which tells them apart by the HTTP method in the
     * context.
     */
    public void mergeEntity(ODataContext context, String entitySetName, OEntity entity) {
        updateMergeEntity(context,entitySetName,entity);
    }

    public void updateEntity(ODataContext context, String entitySetName, OEntity entity) {
        updateMergeEntity(context,entitySetName,entity);
    }

    /**
     * Reading links is not supported and always answers 501.
     */
    public EntityIdResponse getLinks(ODataContext context, OEntityId sourceEntity, String targetNavProp) {
        throw createException(Response.Status.NOT_IMPLEMENTED, "Not implemented");
    }

    /**
     * Creates a link by reflection on the source set's repository. With targetNavProp Tags, it
     * calls addLinkToTags(sourceId, targetId) when that method exists, and otherwise falls back to
     * setLinkToTags. The source key is passed as is, while the target key is passed through
     * Utils.decode before validation.
     */
    public void createLink(ODataContext context, OEntityId sourceEntity, String targetNavProp, OEntityId targetEntity) {
        initTimer(new OsaTimer(String.format("Service execute [createLink] request for: %s", targetNavProp), LOG));
        try {
            fillContext(context);
            handleInboundInterceptors(null, getHttpMethod(context));
            startMainWatch();
            UpdatableRepository<Object, Object> repository = (UpdatableRepository<Object, Object>) resolveRepository(sourceEntity.getEntitySetName());
            authorizeRepositoryRequest(repository, getHttpMethod(context));

            Object sourceEntityId = unwrapKey(sourceEntity.getEntityKey());
            validateRequestId(sourceEntityId);
            Object targetEntityId = null;
            if(targetNavProp != null) {
                targetEntityId = Utils.decode(unwrapKey(targetEntity.getEntityKey()));
                validateRequestId(targetEntityId);
            }

            Method method = Utils.resolveMethod(repository, "addLinkTo" + targetNavProp);
            // The set variant is also chosen when there is no target id, so a single-valued link
            // can be set even where an add method exists.
            if (targetEntityId == null || method == null) {
                method = Utils.resolveMethod(repository, "setLinkTo" + targetNavProp);
            }
            if (method == null) {
                throw new NoSuchMethodException("(add/set)LinkTo" + targetNavProp + "method does not exist");
            }
            method.invoke(repository, new Object[] { sourceEntityId, targetEntityId });
            stopTimer();
        } catch (ODataProducerException | AbstractException e) {
            LOG.error(Utils.formatErrorMessage("Failed to create a link to navigable property ", targetNavProp, e), e);
            stopWatchError();
            throw e;
        } catch (InvocationTargetException e) {
            stopWatchError();
            if (e.getCause() instanceof ODataProducerException) {
                LOG.error(Utils.formatErrorMessage("Failed to create a link to navigable property ", targetNavProp, e.getCause()), e.getCause());
                throw (ODataProducerException) e.getCause();
            }
            if (e.getCause() instanceof AbstractException) {
                LOG.error(Utils.formatErrorMessage("Failed to create a link to navigable property ", targetNavProp, e.getCause()), e.getCause());
                throw (AbstractException) e.getCause();
            }
            String errorMessage = Utils.formatErrorMessage("Failed to create a link to navigable property ", targetNavProp, e.getTargetException());
            LOG.error(errorMessage, e.getTargetException());
            throw createException(e.getTargetException(), errorMessage);
        } catch (Exception e) {
            String errorMessage = Utils.formatErrorMessage("Failed to create a link to navigable property ", targetNavProp, e);
            LOG.error(errorMessage);
            stopWatchError();
            throw createException(e, errorMessage);
        } finally {
            handleOutboundInterceptors(null);
            printTimerResults();
            clearThreadLocals();
        }
    }

    /**
     * Replaces a link by calling setLinkTo plus the navigation name with the source id and the
     * decoded new target id. The old target key is not used.
     */
    public void updateLink(ODataContext context, OEntityId sourceEntity, String targetNavProp, OEntityKey oldTargetEntityKey, OEntityId newTargetEntity) {
        initTimer(new OsaTimer(String.format("Service execute [updateLink] request for: %s", targetNavProp), LOG));
        try {
            fillContext(context);
            handleInboundInterceptors(null, getHttpMethod(context));
            startMainWatch();
            UpdatableRepository<Object, Object> repository = (UpdatableRepository<Object, Object>) resolveRepository(sourceEntity.getEntitySetName());
            authorizeRepositoryRequest(repository, getHttpMethod(context));

            Object sourceEntityId = unwrapKey(sourceEntity.getEntityKey());
            validateRequestId(sourceEntityId);
            Object newTargetEntityId = unwrapKey(newTargetEntity.getEntityKey());
            validateRequestId(newTargetEntityId);
            Method method = Utils.resolveMethod(repository, "setLinkTo" + targetNavProp);
            method.invoke(repository, sourceEntityId, Utils.decode(newTargetEntityId));
            stopTimer();
        } catch (ODataProducerException | AbstractException e) {
            LOG.error(Utils.formatErrorMessage("Failed to update a link to navigable property ", targetNavProp, e), e);
            stopWatchError();
            throw e;
        } catch (InvocationTargetException ite) {
            stopWatchError();
            if (ite.getCause() instanceof ODataProducerException) {
                LOG.error(Utils.formatErrorMessage("Failed to update a link to navigable property ", targetNavProp, ite.getCause()), ite.getCause());
                throw (ODataProducerException) ite.getCause();
            }
            if (ite.getCause() instanceof AbstractException) {
                LOG.error(Utils.formatErrorMessage("Failed to update a link to navigable property ", targetNavProp, ite.getCause()), ite.getCause());
                throw (AbstractException) ite.getCause();
            }
            String errorMessage = Utils.formatErrorMessage("Failed to update a link to navigable property ", targetNavProp, ite.getTargetException());
            LOG.error(errorMessage, ite.getTargetException());
            throw createException(ite.getTargetException(), errorMessage);
        } catch (Exception e) {
            String errorMessage = Utils.formatErrorMessage("Failed to update a link to navigable property ", targetNavProp, e);
            LOG.error(errorMessage, e);
            stopWatchError();
            throw createException(e, errorMessage);
        } finally {
            handleOutboundInterceptors(null);
            printTimerResults();
            clearThreadLocals();
        }
    }

    /**
     * Removes a link. Without a target key it calls setLinkTo plus the navigation name with a null
     * target, clearing a single-valued link; with a key it calls deleteLinkTo plus the navigation
     * name with the target id, which is not decoded here.
     */
    public void deleteLink(ODataContext context, OEntityId sourceEntity, String targetNavProp, OEntityKey targetEntityKey) {
        initTimer(new OsaTimer(String.format("Service execute [deleteLink] request for: %s", targetNavProp), LOG));
        try {
            fillContext(context);
            handleInboundInterceptors(null, getHttpMethod(context));
            startMainWatch();
            UpdatableRepository<Object, Object> repository = (UpdatableRepository<Object, Object>) resolveRepository(sourceEntity.getEntitySetName());
            authorizeRepositoryRequest(repository, getHttpMethod(context));

            Object sourceEntityId = unwrapKey(sourceEntity.getEntityKey());
            validateRequestId(sourceEntityId);
            Object targetEntityId = null;

            String prefix;

            if (targetEntityKey == null) {
                prefix = "set";
            } else {
                targetEntityId = unwrapKey(targetEntityKey);
                prefix = "delete";
            }
            Method method = Utils.resolveMethod(repository, prefix + "LinkTo" + targetNavProp);
            method.invoke(repository, new Object[] { sourceEntityId, targetEntityId });
            stopTimer();
        } catch (ODataProducerException | AbstractException e) {
            LOG.error(Utils.formatErrorMessage("Failed to delete a link to navigable property ", targetNavProp, e), e);
            stopWatchError();
            throw e;
        } catch (InvocationTargetException e) {
            stopWatchError();
            if (e.getCause() instanceof ODataProducerException) {
                LOG.error(Utils.formatErrorMessage("Failed to delete a link to navigable property ", targetNavProp, e.getCause()), e.getCause());
                throw (ODataProducerException) e.getCause();
            }
            if (e.getCause() instanceof AbstractException) {
                LOG.error(Utils.formatErrorMessage("Failed to delete a link to navigable property ", targetNavProp, e.getCause()), e.getCause());
                throw (AbstractException) e.getCause();
            }
            String errorMessage = Utils.formatErrorMessage("Failed to delete a link to navigable property ", targetNavProp, e.getTargetException());
            LOG.error(errorMessage, e.getTargetException());
            throw createException(e.getTargetException(), errorMessage);
        } catch (Exception e) {
            String errorMessage = Utils.formatErrorMessage("Failed to delete a link to navigable property ", targetNavProp, e);
            LOG.error(errorMessage, e);
            stopWatchError();
            throw createException(e, errorMessage);
        } finally {
            handleOutboundInterceptors(null);
            printTimerResults();
            clearThreadLocals();
        }
    }

    /**
     * Only the two extension types handled here are supported; any other class yields null.
     */
    public <T extends OExtension<ODataProducer>> T findExtension(Class<T> clazz) {
        if (clazz.equals(OMediaLinkExtensions.class)) {
            return clazz.cast(extensionFactory);
        }

        if (clazz.equals(ErrorResponseExtension.class)) {
            return clazz.cast(extensionErrorFactory);
        }

        return null;
    }

    /**
     * Metadata is served from getMetadata, so a metadata producer is not provided and this always
     * answers 501.
     */
    public MetadataProducer getMetadataProducer() {
        throw createException(Response.Status.NOT_IMPLEMENTED, "getMetadataProducer() is not implemented");
    }

    /**
     * close always throws a 501 exception rather than releasing anything.
     */
    public void close() {
        throw createException(Response.Status.NOT_IMPLEMENTED, "close() is not implemented");
    }

    /**
     * call function with parameters
     * @param context odata context
     * @param edmFunctionImport metadata information about function
     * @param params List of parameters.
     * @param queryInfo query info
     */
    @Override
    public BaseResponse callFunction(ODataContext context, EdmFunctionImport edmFunctionImport, Map<String, OFunctionParameter> params, QueryInfo queryInfo) {
        // Runs a service operation. executeFunction resolves and invokes the bean method; the
        // response is then shaped by the declared return type. A MediaStreamWrapper result is
        // checked first, whatever the declared type, and is returned as a stream. A return type
        // matching none of the branches leaves the response null.
        BaseResponse response = null;
        try {
            initTimer(new OsaTimer("Service execute operation: " + edmFunctionImport.getFunctionFQN(), LOG));
            fillContext(context);
            PropertyPathHelper pathHelper = buildPropertyPathHelper(context, queryInfo);
            FunctionContext functionContext = executeFunction(context, edmFunctionImport, params, queryInfo);

            startTimer("Service convert OSA object to OData object");
            Object methodResult = functionContext.getMethodResult();
            if (methodResult != null && MediaStreamWrapper.class.isAssignableFrom(methodResult.getClass())) {
                MediaStreamWrapper mediaEntity = (MediaStreamWrapper) methodResult;
                fillResponseContent(mediaEntity.getMediaType(), mediaEntity.getMediaEntityTag());
                // This early return leaves response null, so the finally block runs outbound
                // interceptors with null for streamed results.
                return Responses.stream(mediaEntity.getStream(), mediaEntity.getMediaType(), mediaEntity.getMediaEntityTag());
            } else if (edmFunctionImport.getReturnType() instanceof EdmSimpleType) {
                response = buildSimpleResponse(methodResult, edmFunctionImport, queryInfo);
            } else if (edmFunctionImport.getReturnType() instanceof EdmEntityType) {
                response = buildEntityResponse(methodResult, queryInfo, functionContext, pathHelper);
            } else if (edmFunctionImport.getReturnType() instanceof EdmEnumType) {
                response = buildEnumResponse(methodResult, edmFunctionImport, queryInfo);
            } else if (edmFunctionImport.getReturnType() instanceof EdmComplexType) {
                response = buildComplexResponse(methodResult, edmFunctionImport, queryInfo, pathHelper);
            } else if (edmFunctionImport.getReturnType() instanceof EdmCollectionType) {
                response = buildCollectionResponse(methodResult, edmFunctionImport, queryInfo, functionContext, pathHelper);
            }

            stopTimer();
            return response;
        } catch (ODataProducerException | AbstractException e) {
            LOG.error(Utils.formatErrorMessage("Failed to invoke an operation ", edmFunctionImport.getFunctionFQN(), e), e);
            stopWatchError();
            throw e;
        } catch (InvocationTargetException e) {
            stopWatchError();
            if (e.getCause() instanceof ODataProducerException) {
                LOG.error(Utils.formatErrorMessage("Failed to invoke an operation ", edmFunctionImport.getFunctionFQN(), e.getCause()), e.getCause());
                throw (ODataProducerException) e.getCause();
            }
            if (e.getCause() instanceof AbstractException) {
                LOG.error(Utils.formatErrorMessage("Failed to invoke an operation ", edmFunctionImport.getFunctionFQN(), e.getCause()), e.getCause());
                throw (AbstractException) e.getCause();
            }
            String errorMessage = Utils.formatErrorMessage("Failed to invoke an operation ", edmFunctionImport.getFunctionFQN(), e.getTargetException());
            LOG.error(errorMessage, e.getTargetException());
            throw createException(e.getTargetException(), errorMessage);
        } catch (Exception e) {
            String errorMessage = Utils.formatErrorMessage("Failed to invoke an operation ", edmFunctionImport.getFunctionFQN(), e);
            LOG.error(errorMessage, e);
            stopWatchError();
            throw createException(e, errorMessage);
        } finally {
            handleOutboundResponse(response);
            printTimerResults();
            clearThreadLocals();
        }
    }

    /**
     * Build simple response.
     * @param methodResult method result
     * @param edmFunctionImport function metadata
     */
    private BaseResponse buildSimpleResponse(Object methodResult, EdmFunctionImport edmFunctionImport, QueryInfo queryInfo) {
        // A null result becomes 404. For a declared Edm.Guid return type the method must return a
        // java.util.UUID, which is converted to the odata4j Guid.
        if (methodResult == null) {
            throw createInvalidIdFault(Response.Status.NOT_FOUND, "No result found for operation " + edmFunctionImport.getFunctionFQN() + " and query info " + queryInfo);
        }

        if ("Edm.Guid".equals(edmFunctionImport.getReturnType().getFullyQualifiedTypeName())) {
            methodResult = Guid.fromUUID((UUID) methodResult);
        }
        return Responses.simple((EdmSimpleType<?>) edmFunctionImport.getReturnType(), edmFunctionImport.getName(), methodResult);
    }

    /**
     * Build entity response.
     * @param methodResult method result
     * @param queryInfo query parameters
     * @param functionContext function context
     * @param pathHelper helper for property paths
     */
    private BaseResponse buildEntityResponse(Object methodResult, QueryInfo queryInfo, FunctionContext functionContext, PropertyPathHelper pathHelper) {
        // Wraps a single entity returned by an operation in a QueryOperation carrying the
        // operation bean's behavior and method annotations, so expansion respects @HandlesExpand
        // on the operation. A null result becomes 404.
        EdmEntitySet edmEntitySet = functionContext.getEdmEntitySet();
        Optional<EdmEntityType> derivedType = functionContext.getDerivedType();
        List<ExpandNode> expandNodeList = functionContext.getExpandNodeList();
        QueryHolder queryHolder = functionContext.getQueryHolder();
        ServiceOperations serviceOperations = functionContext.getServiceOperations();

        if (methodResult == null) {
            throw createInvalidIdFault(Response.Status.NOT_FOUND, "No entity found in entityset " + edmEntitySet.getName() + " and query info " + queryInfo);
        }

        QueryOperation operation = new QueryOperation(edmEntitySet, derivedType, null, edmEntitySet.getName(), null);
        operation.setExpandNodes(expandNodeList);
        operation.setQueryHolder(queryHolder);
        operation.setResult(methodResult);
        operation.setRepositoryBehavior(Utils.getRepositoryBehavior(serviceOperations));
        operation.setMethodAnnotations(functionContext.getMethodAnnotations());

        expandFunctionResult(operation, methodResult);
        return getEntityResponse(edmEntitySet, methodResult, pathHelper);
    }

    /**
     * Build enum response.
     * @param methodResult method result
     * @param edmFunctionImport function metadata
     */
    private BaseResponse buildEnumResponse(Object methodResult, EdmFunctionImport edmFunctionImport, QueryInfo queryInfo) {
        // Enums are sent as Int32 ordinals: an enum declared as A, B, C returning C is sent as 2.
        if (methodResult == null) {
            throw createInvalidIdFault(Response.Status.NOT_FOUND, "No result found for operation " + edmFunctionImport.getFunctionFQN() + " and query info " + queryInfo);
        }

        return Responses.simple(EdmSimpleType.INT32, edmFunctionImport.getName(), ((Enum) methodResult).ordinal());
    }

    /**
     * Build complex response.
     * @param methodResult method result
     * @param edmFunctionImport function metadata
     * @param queryInfo query parameters
     * @param pathHelper helper for property paths
     */
    private BaseResponse buildComplexResponse(Object methodResult, EdmFunctionImport edmFunctionImport, QueryInfo queryInfo, PropertyPathHelper pathHelper) throws Exception {
        // A WrappedType result is unwrapped first, and the complex type is looked up from the
        // unwrapped object's runtime class rather than the declared return type.
        if (methodResult == null) {
            throw createInvalidIdFault(Response.Status.NOT_FOUND, "No result found for operation " + edmFunctionImport + " and query info " + queryInfo);
        }

        List<OProperty<?>> properties = new ArrayList<>();
        if (methodResult instanceof WrappedType) {
            methodResult = ((WrappedType) methodResult).unwrap();
        }

        EdmComplexType edmComplexType = EdmxUtils.resolveComplexType(methodResult.getClass(), metadata);

        oDataConverter.addPropertiesFromObject(null, methodResult, edmComplexType, properties, pathHelper);
        OComplexObject oComplexObject = OComplexObjects.create(edmComplexType, properties);
        return Responses.complexObject(oComplexObject, edmFunctionImport.getName());
    }

    /**
     * Build collection response.
     * @param methodResult method result
     * @param edmFunctionImport function metadata
     * @param queryInfo query parameters
     * @param functionContext function context
     * @param pathHelper helper for property paths
     */
    private BaseResponse buildCollectionResponse(Object methodResult, EdmFunctionImport edmFunctionImport, QueryInfo queryInfo, FunctionContext functionContext,
        PropertyPathHelper pathHelper) throws Exception {
        // Collection results must be an EntityCollection. Entity items with a known entity set go
        // through the full feed pipeline with in-memory options, expansion and the collection's
        // own count; entity items without a set yield a null response; other item types are
        // converted without expansion. A null result becomes 404.
        BaseResponse response = null;
        EdmEntitySet edmEntitySet = functionContext.getEdmEntitySet();
        Optional<EdmEntityType> derivedType = functionContext.getDerivedType();
        List<ExpandNode> expandNodeList = functionContext.getExpandNodeList();
        QueryHolder queryHolder = functionContext.getQueryHolder();
        ServiceOperations serviceOperations = functionContext.getServiceOperations();

        if (methodResult == null) {
            throw createException(Response.Status.NOT_FOUND, "No result found for operation " + edmFunctionImport.getFunctionFQN() + " and query info " + queryInfo);
        }

        List<OProperty<?>> properties = new ArrayList<>(2);
        EdmType edmType = ((EdmCollectionType) edmFunctionImport.getReturnType()).getItemType();
        EntityCollection<Object> entityCollection = (EntityCollection<Object>) methodResult;

        if (edmType instanceof EdmEntityType) {
            if (edmEntitySet != null) {
                QueryOperation operation = new QueryOperation(edmEntitySet, derivedType, null, edmEntitySet.getName(), null);
                operation.setExpandNodes(expandNodeList);
                operation.setQueryHolder(queryHolder);
                operation.setRepositoryBehavior(Utils.getRepositoryBehavior(serviceOperations));
                operation.setMethodAnnotations(functionContext.getMethodAnnotations());
                response = getEntitiesResponse(pathHelper, queryInfo, edmEntitySet, entityCollection,
                    osaEdmGenerator.getPropertyModelByTypeName(functionContext.getDerivedType().map(EdmStructuralType::getName)
                        .orElse(edmEntitySet.getType().getName())), operation, true);
            }
        } else {
            response = getResponseWithoutExpand(edmFunctionImport, entityCollection.asList(), edmEntitySet, properties, pathHelper, null);
        }

        return response;
    }

    /**
     * Expands the single object returned by an operation using the shared expand nodes.
     */
    private void expandFunctionResult(QueryOperation operation, Object methodResult) {
        expandAll(Enumerable.create(methodResult), operation);
    }

    /**
     * Prepares and invokes a service operation. For entity or entity-collection returns it
     * resolves the containing entity set, the $expand tree and a QueryHolder. It then converts the
     * parameters, runs inbound interceptors on the entity arguments, finds the bean by the name
     * prefix and invokes the method, appending one extra argument after the declared parameters.
     */
    private FunctionContext executeFunction(ODataContext context, EdmFunctionImport edmFunctionImport, Map<String, OFunctionParameter> params, QueryInfo queryInfo)
        throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        
        LOG.debug("EdmFunctionImport Object:    {}", edmFunctionImport.getName());
        LOG.debug("EdmFunctionImport Parameter: {}", params);
        LOG.debug("EdmFunctionImport QueryInfo: {}", queryInfo);
        
        List<ExpandNode> expandNodeList = null;
        EdmEntitySet edmEntitySet = null;
        QueryHolder queryHolder = null;

        if (edmFunctionImport.getReturnType() instanceof EdmEntityType) {
            edmEntitySet = EdmxUtils.findContainingEntitySet(metadata, (EdmEntityType) edmFunctionImport.getReturnType());
            expandNodeList = buildExpandList(queryInfo.expand, edmEntitySet, Optional.empty());
            // The set name is given here, so $top and the page-size cap are applied to the
            // operation's query holder.
            queryHolder = buildQueryHolder(queryInfo, expandNodeList, context.getRequestHeadersContext(), edmEntitySet.getName());
        } else if (edmFunctionImport.getReturnType() instanceof EdmCollectionType) {
            EdmType edmType = ((EdmCollectionType) edmFunctionImport.getReturnType()).getItemType();
            if (edmType instanceof EdmEntityType) {
                edmEntitySet = EdmxUtils.findContainingEntitySet(metadata, (EdmEntityType) edmType);
            }
            // Called even when no entity set was found; buildExpandList then returns an empty list
            // and leaves the expand state untouched.
            expandNodeList = buildExpandList(queryInfo.expand, edmEntitySet, Optional.empty());
            if (edmType instanceof EdmEntityType) {
                queryHolder = buildQueryHolder(queryInfo, expandNodeList, context.getRequestHeadersContext(), edmEntitySet.getName());
            }
        }

        startTimer("Service convert OData object to OSA object");
        List<Object> args = buildFunctionArguments(context, edmFunctionImport, params);
        List<ODataType> entries = args.stream()
                .filter(ODataType.class::isInstance)
                .map(ODataType.class::cast)
                .collect(Collectors.toList());
        // Only arguments that are ODataType instances reach the inbound interceptors; simple
        // values and lists are not passed.
        handleInboundInterceptors(entries, getHttpMethod(context));
        stopTimer();
        startMainWatch();
        // The function import name is split at the first underscore: Orders_GetTotals gives
        // operation set Orders and operation GetTotals. A name without an underscore makes index
        // -1, and substring(0, -1) throws StringIndexOutOfBoundsException.
        int index = edmFunctionImport.getName().indexOf('_');
        String operationSetName = edmFunctionImport.getName().substring(0, index);
        String operationName = buildOperationName(context, edmFunctionImport, index);
        ServiceOperations serviceOperations = resolveServiceOperations(operationSetName);
        // Stream operations receive the request headers as the extra last argument; others receive
        // the query holder when one was built, and nothing extra otherwise, so the bean method's
        // signature must match that order.
        if (operationName.endsWith("AsStream")) {
            args.add(buildHeadersContext(context, null));
        } else if (queryHolder != null) {
            args.add(queryHolder);
        }

        // The method is looked up with the first letter lowered, for example GetTotals becomes
        // getTotals, and the annotations are read from the same name.
        Method method = Utils.resolveMethod(serviceOperations, StringUtils.uncapitalize(operationName));
        authorizeOperationsRequest(serviceOperations, method);

        Object methodResult = method.invoke(serviceOperations, args.toArray());
        stopTimer();
        return new FunctionContext(expandNodeList, edmEntitySet, Optional.empty(), serviceOperations,
            queryHolder, methodResult, Utils.resolveDeclaredAnnotations(serviceOperations, StringUtils.uncapitalize(operationName)));
    }

    /**
     * Takes the part after the underscore and appends AsStream when the request addresses $value.
     * Outside a batch this is read from the CXF path parameter named value; inside a batch from
     * the request path. For example Reports_Download requested with $value calls downloadAsStream.
     */
    private String buildOperationName(ODataContext context, EdmFunctionImport edmFunctionImport, int index) {
        String operationName = edmFunctionImport.getName().substring(index + 1, edmFunctionImport.getName().length());
        UriInfo uriInfo = (UriInfo) context.getContextAspect(UriInfo.class);
        if (uriInfo instanceof UriInfoImpl) {
            List<String> pathParams = ((UriInfoImpl) uriInfo).getPathParameters().get("value");
            if (pathParams != null && pathParams.contains("$value")) {
                operationName += "AsStream";
            }
        } else if (uriInfo instanceof ODataBatchUriInfo) {
            if (uriInfo.getRequestUri().getPath().contains("$value")) {
                operationName += "AsStream";
            }
        }

        return operationName;
    }
    /**
     * Builds one argument per declared parameter, in declared order. A parameter missing from the
     * request adds null so later arguments keep their positions.
     */
    private List<Object> buildFunctionArguments(ODataContext context, EdmFunctionImport edmFunctionImport, Map<String, OFunctionParameter> params)
        throws IllegalAccessException, InvocationTargetException {
        List<Object> args = new ArrayList<>();

        for (EdmFunctionParameter param : edmFunctionImport.getParameters()) {
             
            OFunctionParameter oFunctionParameter = params.get(param.getName());
            if (oFunctionParameter == null) {
                args.add(null);
             continue;
            }
            OObject paramObject = (OObject) oFunctionParameter.getValue();
            
            // When the declared type is none of the handled kinds and the value is an OCollection,
            // each item is converted against the collection's type and the resulting list is added
            // as one argument.
            if (!handleFunctionParameter(param.getType(), paramObject, args, context) && paramObject instanceof OCollection) {
                OCollection<OObject> ocollection = (OCollection<OObject>) paramObject;
                List<Object> handledParameters = new ArrayList<>();         
                Iterator<OObject> item = ocollection.iterator();
                while (item.hasNext()) {
                    OObject oObject = item.next();
                    handleFunctionParameter(ocollection.getType(), oObject, handledParameters, context);
                }
                args.add(handledParameters);
            }

        }
        return args;
    }

    /**
     * Build function response without expands.
     * @param name function metadata
     * @param methodResult method result
     * @param edmEntitySet following entity set if function returns collection
     * @param properties list of properties
     * @param pathHelper helper for property paths
     * @param inlineCount total number of entities
     */
    private BaseResponse getResponseWithoutExpand(EdmFunctionImport name, Object methodResult, EdmEntitySet edmEntitySet, List<OProperty<?>> properties, PropertyPathHelper pathHelper,
        Long inlineCount) throws Exception {
        // Converts a non-entity collection result into an odata4j collection. When
        // validation.response.enabled is exactly true, each complex item is also converted back
        // through convertFromOData, so a conversion failure fails the request. The response
        // carries the domain-wide max page size.
        OCollection<?> collection = oDataConverter.getCollectionFromObject(methodResult, edmEntitySet, (EdmCollectionType) name.getReturnType(), properties, pathHelper);
        if (collection.getType() instanceof EdmComplexType) {
            List<ODataType> convertedEntities = new ArrayList<>();
            if ("true".equals(domainConfiguration.getConfigurationProperty("validation.response.enabled"))) {
                for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
                    OObject oEntity = (OObject) iterator.next();
                    convertedEntities.add(convertFromOData((OComplexObject) oEntity));
                }
            }
        } 
        return Responses.collection((OCollection<OComplexObject>) collection, edmEntitySet, inlineCount, domainConfiguration.getDomainMaxPageSize(), null, name.getName());
    }

    /**
     * create domain object from OData object.
     * @param edmType oData Type
     * @param paramValue oData object
     * @param handledParameters argument list to pass to domain method
     * @param context OData transport context
     */
    private boolean handleFunctionParameter(EdmType edmType, OObject paramValue, List<Object> handledParameters, ODataContext context) throws IllegalAccessException, InvocationTargetException {
        // Converts one OData parameter value into a domain argument: simple values are unwrapped,
        // entities are loaded from their set's repository by their Id property, and complex
        // objects are converted. Enums are resolved by index through values(), so 2 selects the
        // third constant. Only the simple, entity and complex branches report true.
        boolean isHandled = false;
        if (edmType instanceof EdmSimpleType) {
            handledParameters.add(((OSimpleObject<?>) paramValue).getValue());
            isHandled = true;
        } else if (edmType instanceof EdmEntityType) {
            OEntity oEntity = (OEntity) paramValue;
            Repository<Object, Object> repository = resolveRepository(oEntity.getEntitySetName());         
            // The entity parameter must carry a property named Id; the repository is loaded
            // through getOne with a null query holder, and the repository must be an
            // UpdatableRepository for the cast to succeed.
            Object id = oEntity.getProperty("Id").getValue();
            Object domainEntity = ((UpdatableRepository) repository).getOne(null, id);
            handledParameters.add(domainEntity);
            isHandled = true;
        } else if (edmType instanceof EdmComplexType) {
            OComplexObject oComplexObject = (OComplexObject) paramValue;
            Object domainComplexObject = convertFromOData(oComplexObject);
            handledParameters.add(domainComplexObject);
            isHandled = true;
        } else if (edmType instanceof EdmEnumType) {
            Class<?> clazz = oDataConverter.getOsaClass(edmType.getFullyQualifiedTypeName());
            Method method = Utils.findMethod(clazz, "values");
            Object[] values = (Object[]) method.invoke(clazz);
            handledParameters.add(values[Integer.parseInt(paramValue.toString())]);  
        }
        return isHandled;
    }

    /**
     * Turns a navigation path into a chain of QueryOperation objects whose root holds the
     * addressed entity set and key. The root is never queried itself: execution starts at its
     * child, and each step uses the previous step's key.
     */
    private void processNavPropertyRequest(OSAODataContext context, ODataHeadersContext headersContext) throws Throwable {
        OEntityKey prevEntityKey = context.getEntityKey();
        String prevPropName = context.getEntitySetName();
        EdmEntitySet prevEdmEntitySet = metadata.findEdmEntitySet(prevPropName);
        Optional<EdmEntityType> derivedType = context.getDerivedType();
        // For a known entity set, the property lookup name becomes the set's type name.
        if (prevEdmEntitySet != null) {
            prevPropName = prevEdmEntitySet.getType().getName();
        }

        QueryOperation parentQueryOperation = new QueryOperation(prevEdmEntitySet, derivedType, prevEntityKey, context.getEntitySetName(), metadata.findEdmProperty(prevPropName));
        resultQueryOperation.set(parentQueryOperation);

        // Segments are split on every slash, so Orders('a')/Items gives Orders('a') and Items.
        String[] navProps = context.getNavPropName().split("/");

        String expandEntitySetName = buildNavPropertiesTree(context, parentQueryOperation, new ArrayList<String>(Arrays.asList(navProps)));

        List<ExpandNode> expandNodeList = null;
        // $expand is resolved against the set of the last navigation target, since that is what
        // the response renders.
        if (expandEntitySetName != null) {
            resolveExpandNodes(context.getQueryInfo().expand, expandEntitySetName, Optional.empty());
            expandNodeList = new ArrayList<>(expandNodes.get().values());
        }
        // The root holder gets no entity set name, so no $top or page-size cap applies to it.
        QueryHolder queryHolder = buildQueryHolder(context.getQueryInfo(), expandNodeList, headersContext);

        parentQueryOperation.setExpandNodes(expandNodeList);
        parentQueryOperation.setQueryHolder(queryHolder);

        QueryOperation operation = parentQueryOperation;
        // Every operation below the root shares the expand list. Only the last operation, and only
        // when it returns a collection, gets a holder built with its set name, so the $top and
        // page-size cap apply only there.
        while (operation.getChild() != null) {
            operation = operation.getChild();
            operation.setExpandNodes(expandNodeList);
            String entitySetName = operation.getChild() == null && operation.isSelectMany() ? operation.getEdmEntitySet().getName() : null;
            QueryHolder childQueryHolder = buildQueryHolder(context.getQueryInfo(), expandNodeList, headersContext, entitySetName);
            operation.setQueryHolder(childQueryHolder);
        }

        executeQuery(parentQueryOperation.getChild());
    }

    /**
     * Consumes the first segment and recurses on the rest. A segment like Items('x') gives
     * property Items plus the key parsed from ('x'). A navigation property adds a child operation
     * targeting the containing set of its target type, marked select-many when it is to-many and
     * has no key. A simple property is recorded on the current operation and ends the walk.
     * Returns the entity set name of the last navigation target, or null if the first segment was
     * a simple property.
     */
    private String buildNavPropertiesTree(OSAODataContext context, QueryOperation parentQueryOperation, List<String> navProps) throws Exception {
        String expandEntitySetName = null;
        OEntityKey entityKey = null;
        String prop = navProps.get(0);
        String[] propSplit = navProps.get(0).split("\\(");
        String propName = propSplit[0];
        if (propSplit.length > 1) {
            String propNav = propSplit[1];
            entityKey = OEntityKey.parse("(" + propNav);
        }

        // Keyed segments use the broader lookup that searches association roles, other entity sets
        // and base types; unkeyed ones look only at the type's own navigation and simple
        // properties.
        boolean isEntitySet = propSplit.length > 1 ? true : false;

        EdmEntityType prevType = parentQueryOperation.getRequestedType().orElse(parentQueryOperation.getEdmEntitySet().getType());
        if (prevType != null) {

            EdmPropertyBase edmPropertyBase = findEdmProperty(propName, prevType, isEntitySet);

            // An unknown segment fails with 404 naming the segment as written, key included.
            if (edmPropertyBase == null) {
                throw createInvalidIdFault(Response.Status.NOT_FOUND, "Property '" + prop + "' is not found.");
            }

            if (edmPropertyBase instanceof EdmNavigationProperty) {
                EdmAssociationEnd associationEnd = ((EdmNavigationProperty) edmPropertyBase).getToRole();
                EdmEntitySet edmEntitySet = EdmxUtils.findContainingEntitySet(metadata, associationEnd.getType());
                // The consumed segment is dropped. When more segments follow and the target type
                // is abstract, the next segment is dropped as well, so the walk continues after
                // it.
                navProps.remove(0);
                if(!navProps.isEmpty()) {
                    if(Boolean.TRUE.equals(edmEntitySet.getType().getIsAbstract())) {
                        navProps.remove(0);
                    }
                }
                expandEntitySetName = edmEntitySet.getName();
                QueryOperation queryOperation = new QueryOperation(edmEntitySet, Optional.empty(), entityKey, propName, edmPropertyBase);
                queryOperation.setParent(parentQueryOperation);
                queryOperation.setQueryHolder(parentQueryOperation.getQueryHolder());
                if (propSplit.length == 1 && associationEnd.getMultiplicity() == EdmMultiplicity.MANY) {
                    queryOperation.setSelectMany(true);
                }
                parentQueryOperation.setChild(queryOperation);
                // Only the last navigation operation carries the count flag.
                if (navProps.isEmpty()) {
                    queryOperation.setCountRequest(context.isCountRequest());
                } else {
                    expandEntitySetName = buildNavPropertiesTree(context, queryOperation, navProps);
                }
            } else if (edmPropertyBase instanceof EdmProperty) {
                parentQueryOperation.setSimplePropertyBase(edmPropertyBase);
            }
        }

        return expandEntitySetName;
    }

    /**
     * Finds the entity set for an expand or parent name. A namespace prefix is stripped, so
     * NS.Orders is looked up as Orders. A match on a set name marks the helper as not single;
     * failing that, the first set whose type has that name is used and marked single. No match
     * ends the request with 404.
     */
    private EdmEntitySetHelper resolveEdmEntitySet(String name, Optional<EdmEntityType> subtype) {
        int index = name.lastIndexOf('.');
        String currentName = name;
        if (index > 0) {
            currentName = currentName.substring(index + 1);
        }
        boolean isSingleNavProp = true;
        EdmEntitySet edmEntitySet = metadata.findEdmEntitySet(currentName);
        if (edmEntitySet == null) {
            for (EdmEntitySet item : metadata.getEntitySets()) {
                if (item.getType().getName().equals(currentName)) {
                    edmEntitySet = item;
                    break;
                }
            }
        } else {
            isSingleNavProp = false;
        }

        if (edmEntitySet == null) {
            throw createInvalidIdFault(Response.Status.NOT_FOUND, "No entityset found for: " + name);
        }

        return new EdmEntitySetHelper(edmEntitySet, subtype, null, isSingleNavProp);
    }

    /**
     * Finds the entity set for a domain object from its class's mapping, so objects of different
     * subtypes in one feed each get their own set; a class without one fails with 404.
     */
    private EdmEntitySet resolveEdmEntitySet(Object entry) {
        String entitySetName = Utils.getLinkedEntitySetName(entry.getClass());
        if (entitySetName == null) {
            throw createInvalidIdFault(Response.Status.NOT_FOUND, "No entityset found for class: " + entry.getClass().getName());
        }
        return metadata.findEdmEntitySet(entitySetName);
    }

    /**
     * Starts a fresh expand tree for one request. A root node is built for the requested set and
     * each $expand path is added under it; only the root's direct children end up in the
     * expandNodes map.
     */
    private void resolveExpandNodes(List<EntitySimpleProperty> expand, String parentNodeName, Optional<EdmEntityType> subtype) {
        expandNodes.set(new HashMap<>());
        EdmEntitySetHelper edmEntitySetHelper = resolveEdmEntitySet(parentNodeName, subtype);
        ExpandNodeImpl parentNode = new ExpandNodeImpl();
        parentNode.setEdmEntitySetHelper(edmEntitySetHelper);
        parentNode.setName(edmEntitySetHelper.getEdmEntitySet().getType().getName());
        if (expand != null && !expand.isEmpty()) {
            for (EntitySimpleProperty propPath : expand) {
                buildExpandNodes(propPath.getPropertyName(), parentNode);
            }
        }
    }

    /**
     * Adds one $expand path. Orders/Items is split into Orders and the remaining path Items, which
     * is added under the Orders node. Navigation properties take the target type's set and count
     * as single unless the target end is to-many; other names are resolved as entity set or type
     * names.
     */
    private void buildExpandNodes(String propPath, ExpandNodeImpl parentNode) {
        String[] props = propPath.split("/", 2);
        String prop = props[0];
        String remainingPropPath = props.length > 1 ? props[1] : null;

        // If the name is not a navigation property of the parent's type, findParentExpand looks
        // for a derived type that declares it.
        EdmEntityType edmEntityType = findParentExpand(prop, parentNode.getEdmEntitySetHelper().getRequestedType());
        EdmPropertyBase edmPropertyBase = findEdmProperty(prop, edmEntityType);

        if (edmPropertyBase == null) {
            throw createInvalidIdFault(Response.Status.NOT_FOUND, "Expand property '" + prop + "' is not found.");
        }

        EdmEntitySetHelper edmEntitySetHelper;
        EdmEntityType type;
        if (edmPropertyBase instanceof EdmNavigationProperty) {
            EdmAssociationEnd associationEnd = ((EdmNavigationProperty) edmPropertyBase).getToRole();
            EdmEntitySet entitySet = metadata.getEdmEntitySet(associationEnd.getType());
            type = associationEnd.getType();
            boolean isMany = associationEnd.getMultiplicity() == EdmMultiplicity.MANY;
            edmEntitySetHelper = new EdmEntitySetHelper(entitySet, Optional.empty(), edmPropertyBase, !isMany);
        } else {
            edmEntitySetHelper = resolveEdmEntitySet(prop, Optional.empty());
            type = edmEntitySetHelper.getEdmEntitySet().getType();
        }
        ExpandNodeImpl expandNode = null;

        // Paths sharing a first segment reuse one node: Orders/Items and Orders/Customer both hang
        // under a single Orders node.
        for (ExpandNode node : parentNode.getChildNodes()) {
            if (node.getName().equals(prop)) {
                expandNode = (ExpandNodeImpl) node;
                break;
            }
        }

        if (expandNode == null) {
            expandNode = new ExpandNodeImpl();
            expandNode.setName(prop);
            expandNode.setEdmEntitySetHelper(edmEntitySetHelper);
            // The node's domain class is looked up by the target type's namespace-qualified name.
            String fqName = type.getNamespace() + "." + type.getName();
            Class<?> entityType = oDataConverter.getOsaClass(fqName);
            expandNode.setEntityType(entityType);
            expandNode.setParentNode(parentNode);
            parentNode.getChildNodes().add(expandNode);
        }

        if (remainingPropPath != null) {
            buildExpandNodes(remainingPropPath, expandNode);
        }

        // Only nodes directly under the root are registered in the ThreadLocal map; deeper nodes
        // are reached through their parents' child lists.
        if (parentNode.getParentNode() == null) {
            expandNodes.get().put(prop, expandNode);
        }
    }

    private void expandAll(Enumerable<Object> result, QueryOperation operation) {
        if (expandNodes.get() == null) {
            return;
        }

        boolean isHandledExpand = operation.getMethodAnnotations().containsKey(HandlesExpand.class)
            || operation.getRepositoryBehavior().handlesExpand() || operation.getRepositoryBehavior().handlesEverything();

        for (Map.Entry<String, ExpandNode> entry : expandNodes.get().entrySet()) {
            processExpand(result, entry.getValue(), operation, isHandledExpand);
        }
    }

    /**
     * Fills one expand node on each object. The property's current value is read by reflection. If
     * the parent did not handle expansion and the value is not marked modified, the target set's
     * repository loads it through OperationResolver and the value is written back into the object.
     * Child nodes are then processed over the loaded value, whether it is a List, an
     * EntityCollection or a single object.
     */
    private void processExpand(Enumerable<Object> results, ExpandNode expandNode, QueryOperation parentOperation, boolean isExpanded) {
        EdmEntitySetHelper entitySetHelper = ((ExpandNodeImpl) expandNode).getEdmEntitySetHelper();
        if (entitySetHelper == null || entitySetHelper.getEdmEntitySet() == null) {
            throw createException(Response.Status.INTERNAL_SERVER_ERROR, Utils.formatErrorMessage("Failed to expand an entity ", expandNode.getName(),
                ": EdmEntitySetHelper is not set for QueryHolder.ExpandNode"));
        }

        QueryHolder expandQueryHolder = new QueryHolderImpl.Builder().expand(expandNode.getChildNodes()).build();
        try {
            for (Object object : results.toList()) {
                QueryOperation operation = new QueryOperation();
                operation.setParent(parentOperation);
                operation.setSelectMany(!entitySetHelper.isSingleNavProperty());
                operation.setEdmPropertyBase(entitySetHelper.getEdmPropertyBase());
                operation.setEdmEntitySet(entitySetHelper.getEdmEntitySet());
                operation.setQueryHolder(expandQueryHolder);
                boolean isHandledExpand = false;
                Object result = Utils.getReflectedValue(object, expandNode.getName());
                // The non-throwing lookup is used, so a target set without a repository keeps
                // whatever value the object already holds.
                Repository<Object, Object> repository = resolveRepository(entitySetHelper.getEdmEntitySet().getName(), false);
                if (repository != null) {
                    RepositoryBehavior repoBehavior = Utils.getRepositoryBehavior(repository);
                    isHandledExpand = repoBehavior.handlesExpand() || repoBehavior.handlesEverything();
                    if (!isExpanded && !Utils.isPropertyModified(result)) {
                        OperationResolver operationResolver = new OperationResolver(repository, operation, ((AbstractEntity) object));
                        result = operationResolver.invokeExpand();

                        operation.setRepositoryBehavior(repoBehavior);
                        operation.setMethodAnnotations(Utils.resolveDeclaredAnnotations(operationResolver.getMethod()));
                        if (result != null) {
                            InternalUtils.setReflectedValue(object, expandNode.getName(), result, null);
                        }
                        // The flag passed to child nodes comes from the target repository's
                        // behavior or the resolved method's @HandlesExpand.
                        isHandledExpand |= operation.getMethodAnnotations().containsKey(HandlesExpand.class);
                    }
                }

                if (result != null) {
                    for (ExpandNode childExpandNode : expandNode.getChildNodes()) {
                        if (result instanceof List) {
                            processExpand(Enumerable.create((List) result), childExpandNode, operation, isHandledExpand);
                        } else if (result instanceof EntityCollection) {
                            processExpand(Enumerable.create(((EntityCollection<Object>) result).asList()), childExpandNode, operation, isHandledExpand);
                        } else {
                            processExpand(Enumerable.create(result), childExpandNode, operation, isHandledExpand);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Every failure here, including OData and application exceptions, is re-wrapped
            // through createException(Throwable, String), which gives 400 for validation failures
            // and 500 for all others.
            throw createException(e, Utils.formatErrorMessage("Failed to expand an entity ", entitySetHelper.getEdmEntitySet().getName(), "/", expandNode.getName(), e));
        }
    }

    /**
     * Runs the chain from the given operation down. Each step resolves its set's repository,
     * failing with 404 when none exists, invokes the method chosen by OperationResolver with the
     * parent's key, and stores the result, behavior and annotations on the operation.
     * resultQueryOperation is advanced at each step so it ends at the last one.
     */
    private void executeQuery(QueryOperation queryOperation) throws Throwable {
        if (queryOperation != null) {
            currentRepository.set(resolveRepository(queryOperation.getEdmEntitySet().getName()));
            OperationResolver operationResolver = new OperationResolver(currentRepository.get(), queryOperation, queryOperation.getParent().getEntityKey());
            Object result = operationResolver.invoke();
            queryOperation.setResult(result);
            queryOperation.setRepositoryBehavior(Utils.getRepositoryBehavior(operationResolver.getRepository()));
            queryOperation.setMethodAnnotations(Utils.resolveDeclaredAnnotations(operationResolver.getMethod()));
            resultQueryOperation.set(queryOperation);
            executeQuery(queryOperation.getChild());
        }
    }

    /**
     * Builds a property response by reading the named property from the loaded entity by
     * reflection; a null value returns an empty property response. Collections, simple values,
     * complex values and enums each get their own OProperty form; enums are sent as Int32
     * ordinals.
     */
    private BaseResponse getPropertyResponse(EdmPropertyBase edmPropertyBase, Object result) throws Exception {
        OProperty<?> resultProperty = null;
        EdmProperty propInfo = (EdmProperty) edmPropertyBase;
        EdmType edmType = propInfo.getType();

        Object propertyValue = Utils.getReflectedValue(result, propInfo.getName());
        LOG.debug("  Property name: {}", propInfo.getName());
        LOG.debug("  Property value: {}", propertyValue);

        if (propertyValue == null) {
            return Responses.property(null);
        }

        if (edmType instanceof EdmCollectionType) {
            OCollection<?> collection = oDataConverter.getCollectionFromObject(propertyValue, null, (EdmCollectionType) edmType, new ArrayList<>(), null);
            resultProperty = OProperties.collection(propInfo.getName(), new EdmCollectionType(EdmProperty.CollectionKind.Collection, ((EdmCollectionType) edmType).getItemType()), collection);
        }

        if (edmType.isSimple()) {
            resultProperty = OProperties.simple(propInfo.getName(), (EdmSimpleType<?>) edmType, propertyValue);
        } else if (edmType instanceof EdmComplexType) {
            // The complex type is resolved from the runtime value rather than the declared
            // property type, so a subtype value is described by its own type.
            EdmComplexType edmComplexType = oDataConverter.resolveEdmComplexType(propertyValue);
            List<OProperty<?>> oProperties = new ArrayList<>();
            try {
                oDataConverter.addPropertiesFromObject(null, propertyValue, edmComplexType, oProperties, null);
            } catch (Exception e) {
                throw createException(e, "Failed addPropertiesFromObject for: [" + propertyValue + "]");
            }

            resultProperty = OProperties.complex(propInfo.getName(), edmComplexType, oProperties);
        } else if (edmType instanceof EdmEnumType) {
            resultProperty = buildEnumProperty(propInfo.getName(), propertyValue);
        }
        return Responses.property(resultProperty);
    }

    /**
     * Build enum property object.
     * @param propName property name
     * @param propertyValue property value
     * @return enum property object.
     */
    private OProperty<?> buildEnumProperty(String propName, Object propertyValue) {
        // Finds the ordinal by scanning the enum constants; for a non-enum value the ordinal stays
        // null and an Int32 property with a null value is returned.
        Class<?> clazz = propertyValue.getClass();
        Integer ordinal = null;
        if (clazz.getEnumConstants() != null) {
            for (int i = 0; i < clazz.getEnumConstants().length; i++) {
                if (clazz.getEnumConstants()[i].equals(propertyValue)) {
                    ordinal = i;
                    break;
                }
            }
        }
        return OProperties.int32(propName, ordinal);
    }

    /**
     * Returns prevType when it declares the navigation property. Otherwise it collects every
     * entity set type declaring a navigation property with that name and walks each one's base
     * chain. With A the base of B, B the base of C, C declaring the property and prevType A, the
     * walk stops at B, whose base equals A, and B is returned. Without such a chain prevType is
     * returned unchanged.
     */
    private EdmEntityType findParentExpand(String propName, EdmEntityType prevType) {
        EdmEntityType currentType = prevType;
        if (currentType.findNavigationProperty(propName) == null) {

            List<EdmEntityType> edmEntityTypes = new ArrayList<>();
            for (EdmSchema edmSchema : metadata.getSchemas()) {

                if (edmSchema.getEntityContainers() != null) {
                    for (EdmEntityContainer eec : edmSchema.getEntityContainers()) {

                        for (EdmEntitySet ees : eec.getEntitySets()) {
                            if (ees.getType() == null || ees.getType().getNavigationProperties() == null) {
                                continue;
                            }

                            for (EdmNavigationProperty ep : ees.getType().getNavigationProperties()) {
                                if (ep.getName().equals(propName)) {
                                    edmEntityTypes.add(ees.getType());
                                }
                            }
                        }
                    }
                }
            }

            EdmEntityType type;
            EdmEntityType currType;
            boolean isInherited = false;
            Iterator<EdmEntityType> iterator = edmEntityTypes.iterator();
            while (iterator.hasNext()) {
                type = iterator.next();
                currType = type;
                while (currType.isRootType() == false) {
                    if (currType.getBaseType().equals(currentType)) {
                        isInherited = true;
                        break;
                    }
                    currType = (EdmEntityType) currType.getBaseType();
                }
                if (isInherited == true) {
                    currentType = currType;
                    break;
                }
            }
        }

        return currentType;
    }

    /**
     * Looks up a property for a keyed segment or an expand path: first a navigation property of
     * parentType matched through association roles, then a simple property of that name in any
     * entity set's type, then the same search on parentType's base type.
     */
    private EdmPropertyBase findEdmProperty(String propName, EdmEntityType parentType) {
        EdmPropertyBase result = findEdmPropertyByRoles(propName, parentType);
        if (result == null) {
            result = findEdmPropertyByProperties(propName, result);
        }
        
        if(result == null && parentType.getBaseType() != null && parentType.getBaseType() instanceof EdmEntityType) {
            result = findEdmProperty(propName, (EdmEntityType) parentType.getBaseType());
        }

        return result;
    }

    /**
     * Scans every entity set's type in the metadata; when several declare the name, the last one
     * scanned wins.
     */
    private EdmPropertyBase findEdmPropertyByProperties(String propName, EdmPropertyBase result) {
        for (EdmSchema edmSchema : metadata.getSchemas()) {

            if (edmSchema.getEntityContainers() != null) {
                for (EdmEntityContainer eec : edmSchema.getEntityContainers()) {

                    for (EdmEntitySet ees : eec.getEntitySets()) {
                        if (ees.getType() == null || ees.getType().getProperties() == null) {
                            continue;
                        }

                        for (EdmProperty ep : ees.getType().getProperties()) {
                            if (ep.getName().equals(propName)) {
                                result = ep;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * For each association with parentType on one end, checks for a navigation property going from
     * that end's role to the other end's role; the first match stops the scan of that schema.
     */
    private EdmPropertyBase findEdmPropertyByRoles(String propName, EdmEntityType parentType) {
        EdmPropertyBase result = null;
        for (EdmSchema edmSchema : metadata.getSchemas()) {
            if (edmSchema.getAssociations() != null) {
                for (EdmAssociation edmAssociation : edmSchema.getAssociations()) {
                    if (parentType.equals(edmAssociation.getEnd1().getType())) {
                        result = findEdmPropertyByRoles(edmAssociation.getEnd1().getRole(), edmAssociation.getEnd2().getRole(), propName, parentType);
                    } else if (parentType.equals(edmAssociation.getEnd2().getType())) {
                        result = findEdmPropertyByRoles(edmAssociation.getEnd2().getRole(), edmAssociation.getEnd1().getRole(), propName, parentType);
                    }
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Matches name and both roles, so two navigation properties with different names over the same
     * association are told apart.
     */
    private EdmPropertyBase findEdmPropertyByRoles(String fromRole, String toRole, String propName, EdmEntityType parentType) {
        EdmNavigationProperty property = null;
        for (EdmNavigationProperty ep : parentType.getNavigationProperties()) {
            if (ep.getName().equals(propName) && ep.getFromRole().getRole().equals(fromRole) && ep.getToRole().getRole().equals(toRole)) {
                property = ep;
                break;
            }
        }

        return property;
    }

    /**
     * Lookup for one navigation path segment. Keyed segments use the broad search; unkeyed ones
     * try the type's navigation properties, then a simple property. A name ending in Value first
     * tries the name without that suffix, so StatusValue resolves to Status when the type has it,
     * otherwise to a property named StatusValue.
     */
    private EdmPropertyBase findEdmProperty(String propName, EdmEntityType entityType, boolean isEntitySet) {
        EdmPropertyBase resultProp = null;
        if (entityType != null) {
            if (isEntitySet) {
                resultProp = findEdmProperty(propName, entityType);
            } else {
                if (entityType.getNavigationProperties() != null) {
                    for (EdmNavigationProperty ep : entityType.getNavigationProperties()) {
                        if (ep.getName().equals(propName)) { 
                            resultProp = ep;
                        }
                    }
                }
                if (resultProp == null) {
                    if (propName.endsWith("Value")) {
                        int endIndex = propName.lastIndexOf("Value");
                        String enumName = propName.substring(0, endIndex);
                        resultProp = getEntityProperty(enumName, entityType);
                    }
                    if (resultProp == null){
                        resultProp = getEntityProperty(propName, entityType);
                    }
                }
            }
        }
        return resultProp;
    }

    /**
     * Checks only the properties returned by entityType.getProperties(); with duplicates the last
     * match wins.
     */
    private EdmProperty getEntityProperty(String propName, EdmEntityType entityType) {
        EdmProperty edmProperty = null;
        for (EdmProperty ep : entityType.getProperties()) {
            if (ep.getName().equals(propName)) {
                edmProperty = ep;
            }
        }
        return edmProperty;
    }

    private EntityResponse getEntityResponse(EdmEntitySet edmEntitySet, Object result, PropertyPathHelper pathHelper) {
        OEntity oEntity = oDataConverter.toOEntity(edmEntitySet, result, pathHelper);
        return Responses.entity(oEntity);
    }

    private EntitiesResponse getEntitiesResponse(PropertyPathHelper pathHelper, QueryInfo queryInfo, EdmEntitySet targetEntitySet, EntityCollection<Object> objectsCollection,
        PropertyModel propertyModel, QueryOperation operation) {
        return getEntitiesResponse(pathHelper, queryInfo, targetEntitySet, objectsCollection, propertyModel, operation, false);
    }

    /**
     * Builds a feed from a domain collection. Filter, order and expand run in memory where the
     * repository does not handle them; objects are converted to OEntity; then skip-token skipping,
     * $skip and the limit of page size and $top are applied; finally the next skip token is
     * computed. isNavigationPropertyOrFuncResult lets the collection's own count serve as the
     * inline count.
     */
    private EntitiesResponse getEntitiesResponse(PropertyPathHelper pathHelper, QueryInfo queryInfo, EdmEntitySet targetEntitySet, EntityCollection<Object> objectsCollection,
        PropertyModel propertyModel, QueryOperation operation, boolean isNavigationPropertyOrFuncResult) {
        RepositoryBehavior repositoryBehavior = operation.getRepositoryBehavior();
        try {
            Enumerable<Object> objects = buildCollectionForEntitiesResponse(repositoryBehavior, queryInfo, objectsCollection, propertyModel, operation);

            Long totalCount = null;
            // Totals are computed only for $inlinecount=allpages; otherwise totalCount stays null
            // and no count is sent.
            if (queryInfo != null && queryInfo.inlineCount == InlineCount.ALLPAGES) {
                // Repositories that filter on their own, and navigation or function results, supply
                // the total directly when the collection carries a count. Otherwise the total is
                // counted again through getCount, and a failure there reports -1 instead of failing
                // the request.
                if ((repositoryBehavior.handlesEverything() || repositoryBehavior.handlesFilter() || isNavigationPropertyOrFuncResult) && objectsCollection.getCount() != null) {
                    totalCount = objectsCollection.getCount().longValue();
                } else {
                    try {
                        totalCount = getCount(targetEntitySet.getName(), operation.getRequestedType(), queryInfo);
                    } catch (Exception e) {
                        totalCount = -1L;
                    }
                }
            }

            // Each object is converted with the entity set of its own class, so a feed of mixed
            // subtypes renders each entry with its own set.
            Enumerable<OEntity> entities = objects.select(new Func1<Object, OEntity>() {

                @Override
                public OEntity apply(final Object input) {
                    return oDataConverter.toOEntity(resolveEdmEntitySet(input), input, pathHelper);
                }
            });

            Integer entitiesMaxCount = null;

            // The collection's count, when present, is the size the skip-token check compares
            // against; otherwise entities.count() enumerates and converts the whole sequence once
            // to obtain it.
            if (objectsCollection.getCount() != null) {
                entitiesMaxCount = objectsCollection.getCount();
            } else {
                entitiesMaxCount = entities.count();
            }

            // In-memory skip token: entries are dropped up to and including the one whose decoded
            // key equals the token with surrounding single quotes removed, so 'abc' continues
            // after the entity with key abc. The one-element array lets the anonymous predicate
            // change its state.
            if (!repositoryBehavior.handlesEverything() && !repositoryBehavior.handlesSkip() && queryInfo != null && queryInfo.skipToken != null) {
                final String skipToken = StringUtils.trimLeadingCharacter(StringUtils.trimTrailingCharacter(queryInfo.skipToken, '\''), '\'');
                final Boolean[] skipping = { true };

                entities = entities.skipWhile(new Predicate1<OEntity>() {
                    @Override
                    public boolean apply(OEntity input) {
                        if (Boolean.TRUE.equals(skipping[0])) {
                            Object inputKey = unwrapKey(input.getEntityKey());
                            inputKey = (String) Utils.decode(inputKey);

                            if (skipToken.equals(inputKey)) {
                                skipping[0] = false;
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }

            if (!repositoryBehavior.handlesEverything() && !repositoryBehavior.handlesSkip() && queryInfo != null && queryInfo.skip != null) {
                entities = entities.skip(queryInfo.skip);
            }

            // The limit is the smaller of page size and $top, and whichever is present when one is
            // null. With page size 50 and $top 20 the limit is 20; with $top 100 it is 50; with no
            // page size it is $top.
            Integer pageSize = domainConfiguration.findPageSize(targetEntitySet.getName(), tenantName.get(), productId.get());
            Integer limit = pageSize;
            Integer top = getTop(repositoryBehavior, entities, queryInfo, targetEntitySet);

            if (limit == null || (top != null && top.intValue() < limit.intValue())) {
                limit = top;
            }

            if (limit != null) {
                entities = entities.take(limit.intValue());
            }

            List<OEntity> entitiesList = entities.toList();
            int entitiesCount = entitiesList.size();
            // The collection's skip value, if any, replaces the computed skip token.
            String skipToken = getSkipToken(entitiesList, limit, top, pageSize, entitiesMaxCount, objectsCollection.getSkip());
            return Responses.entities(entitiesList, targetEntitySet, totalCount, entitiesCount, skipToken);
        } catch (AbstractException e) {
            throw e;
        } catch (Exception e) {
            throw createException(e, Utils.formatErrorMessage("Failed to get entities from ", targetEntitySet.getName(), e));
        }
    }

    /**
     * Returns the last entity's key as the next-page token when the page came back full and more
     * data can follow. With page size 50, no $top and 50 entries, a token is returned. With $top
     * 100 cut to a limit of 50, a token is returned. With $top 20, 20 entries and a total of 20,
     * no token is returned; with a total of 35, a token is returned.
     */
    private String getSkipToken(List<OEntity> entitiesList, Integer limit, Integer top, Integer pageSize, Integer entitiesMaxCount, Integer skip) {
        String skipToken = null;
        if (skip == null) {
            int entitiesCount = entitiesList.size();
            //check if we have data to return next request skip token
            if (limit != null && entitiesCount == limit.intValue() && ((top == null && pageSize != null)
                || (top != null && (top.intValue() > limit.intValue() || entitiesCount != entitiesMaxCount.intValue())))) {
                skipToken = entitiesList.isEmpty() ? null : Enumerable.create(entitiesList).last().getEntityKey().toKeyStringWithoutParentheses();
            }
        } else {
            // numeric skip is passed on as the skip token
            skipToken = String.valueOf(skip);
        }
        return skipToken;
    }

    /**
     * A repository that handles $top is trusted to have returned the right amount, so top becomes
     * the number of entities it returned. Otherwise the request's $top applies, falling back to
     * the configured default for the set, tenant and product.
     */
    private Integer getTop(RepositoryBehavior repositoryBehavior, Enumerable<OEntity> entities, QueryInfo queryInfo, EdmEntitySet targetEntitySet) {
        Integer top = null;
        if (repositoryBehavior.handlesEverything() || repositoryBehavior.handlesTop()) {
            top = entities.count();
        } else {
            if (queryInfo != null) {
                top = queryInfo.top;
            }

            if (top == null) {
                top = domainConfiguration.findDefaultTop(targetEntitySet.getName(), tenantName.get(), productId.get());
            }
        }
        return top;
    }

    /**
     * Applies $filter and then $orderby in memory for repositories that do not handle them.
     * expandAll then enumerates the filtered, ordered objects and writes expanded values into
     * them, before any skip or limit is applied.
     */
    private Enumerable<Object> buildCollectionForEntitiesResponse(RepositoryBehavior repositoryBehavior, QueryInfo queryInfo, EntityCollection<Object> objectsCollection,
        PropertyModel propertyModel, QueryOperation operation) {
        Enumerable<Object> objects = Enumerable.create(objectsCollection.asList());

        if (!repositoryBehavior.handlesEverything() && !repositoryBehavior.handlesFilter() && queryInfo != null && queryInfo.filter != null) {
            objects = objects.where(filterToPredicate(queryInfo.filter, propertyModel));
        }

        if (!repositoryBehavior.handlesEverything() && !repositoryBehavior.handlesOrderBy() && queryInfo != null && queryInfo.orderBy != null) {
            objects = orderBy(objects, queryInfo.orderBy, propertyModel);
        }

        expandAll(objects, operation);
        return objects;
    }

    /**
     * Orders by each $orderby expression, applying them from last to first so the first expression
     * is applied last. Values are evaluated in memory against the property model, and descending
     * order flips the comparison sign.
     */
    private Enumerable<Object> orderBy(Enumerable<Object> objectsCollection, List<OrderByExpression> orderBys, final PropertyModel properties) {
        Enumerable<Object> objects = objectsCollection;

        for (final OrderByExpression orderBy : Enumerable.create(orderBys).reverse())
            objects = objects.orderBy(new Comparator<Object>() {

                public int compare(final Object o1, final Object o2) {
                    Comparable lhs = (Comparable) InMemoryEvaluation.evaluate(orderBy.getExpression(), o1, properties);
                    Comparable rhs = (Comparable) InMemoryEvaluation.evaluate(orderBy.getExpression(), o2, properties);
                    return (orderBy.getDirection() == OrderByExpression.Direction.ASCENDING ? 1 : -1) * nullSafeStringComparator(lhs, rhs);
                }

                @SuppressWarnings({ "rawtypes", "unchecked" })
                public int nullSafeStringComparator(final Comparable lhs, final Comparable rhs) {
                    // Exactly one null: null compares lower, so nulls come first ascending and
                    // last descending.
                    if ((lhs == null) ^ (rhs == null))
                        return (lhs == null) ? -1 : 1;

                    if (lhs == null)
                        return 0;

                    // UUIDs are compared by their string form rather than UUID.compareTo.
                    if (lhs instanceof UUID)
                        return lhs.toString().compareTo(rhs.toString());

                    return lhs.compareTo(rhs);
                }
            });

        return objects;
    }

    /**
     * Wraps $filter as an in-memory predicate. Evaluation happens when the predicate is applied,
     * so evaluation errors surface there rather than inside this try.
     */
    @SuppressWarnings("serial")
    private Predicate1<Object> filterToPredicate(final BoolCommonExpression filter, final PropertyModel properties) {
        try {
            return new Predicate1<Object>() {

                public boolean apply(final Object input) {
                    return InMemoryEvaluation.evaluate(filter, input, properties);
                }
            };
        } catch (Exception e) {
            throw createException(Response.Status.BAD_REQUEST, "Failed to filter predicate ", e);
        }
    }

    protected Repository<Object, Object> resolveRepository(String entitySetName) {
        return resolveRepository(entitySetName, true);
    }

    /**
     * Finds the repository whose mapped entity set name equals the given name and caches it. A
     * miss is cached as null as well, so the Spring context is scanned at most once per set name.
     * With isThrowable set, a missing repository becomes 404.
     */
    protected Repository<Object, Object> resolveRepository(String entitySetName, boolean isThrowable) {
        Repository<Object, Object> repository = null;
        boolean isExist = repositoryMap.containsKey(entitySetName);
        if (!isExist) {
            Map<String, Repository> contextMap = applicationContext.getBeansOfType(Repository.class);
            for (Map.Entry<String, Repository> entry : contextMap.entrySet()) {
                String name = Utils.getMappedEntitySetName(entry.getValue().getClass());
                if (name.equals(entitySetName)) {
                    repository = entry.getValue();
                    break;
                }
            }
            repositoryMap.put(entitySetName, repository);
        } else {
            repository = repositoryMap.get(entitySetName);
        }

        if (isThrowable && repository == null) {
            String errorMessage = "Repository for entity set '" + entitySetName + "' is not found. Check server's application Spring context.";
            throw createInvalidIdFault(Response.Status.NOT_FOUND, errorMessage);
        }

        return repository;
    }

    /**
     * Same lookup for service operation beans, keyed by operation set name, except that only hits
     * are cached, so a missing name rescans the context on each call before failing with 404.
     */
    private ServiceOperations resolveServiceOperations(String operationSetName) {
        ServiceOperations serviceOperations = operationMap.get(operationSetName);
        if (serviceOperations == null) {
            Map<String, ServiceOperations> contextMap = applicationContext.getBeansOfType(ServiceOperations.class);
            for (Map.Entry<String, ServiceOperations> entry : contextMap.entrySet()) {
                String name = Utils.getMappedOperationSetName(entry.getValue().getClass());
                if (operationSetName.equals(name)) {
                    serviceOperations = entry.getValue();
                    operationMap.put(operationSetName, serviceOperations);
                    break;
                }
            }
        }

        if (serviceOperations == null) {
            String errorMessage = "Service operations '" + operationSetName + "' is not found. Check server's application Spring context.";
            throw createInvalidIdFault(Response.Status.NOT_FOUND, errorMessage);
        }

        return serviceOperations;
    }

    /**
     * Converts the request's query options into the domain QueryHolder. A $filter that cannot be
     * converted becomes 400. With an entity set name, top is the request's $top or the configured
     * default, capped by page size: $top 500 with page size 100 gives 100, and no $top and no
     * default with page size 100 also gives 100. Without a set name, top stays null.
     */
    private QueryHolder buildQueryHolder(QueryInfo queryInfo, List<ExpandNode> expandNodes, ODataHeadersContext headersContext, String entitySetName) {
        com.calvelio.osa.odata.commons.core.expression.BoolCommonExpression filter;
        EdmEntitySet edmEntitySet = entitySetName != null ? metadata.findEdmEntitySet(entitySetName) : null;
        FilterQueryConverter filterQueryConverter = new FilterQueryConverter(oDataConverter.getODataTypeMapper(), edmEntitySet);
        try {
            filter = filterQueryConverter.toOSAFilter(queryInfo.filter);
            LOG.debug("    ::$filter = {}", (filter != null ? filterGenerator.toRequestString(filter) : null));
        } catch (Exception e) {
            throw createException(Response.Status.BAD_REQUEST, "Failed to create a query holder ", e);
        }
        Integer top = null;
        if (entitySetName != null) {
            top = queryInfo.top;
            if (top == null) {
                top = domainConfiguration.findDefaultTop(entitySetName, tenantName.get(), productId.get());
            }
            Integer pageSize = domainConfiguration.findPageSize(entitySetName, tenantName.get(), productId.get());
            if (top == null || (pageSize != null && top > pageSize)) {
                top = pageSize;
            }
        }
        Map<String, String> customOptions = new HashMap<>();
        // Custom options are copied except the one named request.
        for (Map.Entry<String, String> entry : queryInfo.customOptions.entrySet()) {
            if (!REQUEST_PARAM.equals(entry.getKey())) {
                customOptions.put(entry.getKey(), entry.getValue());
            }
        }

        QueryHolderImpl.Builder queryHolderBuilder = new QueryHolderImpl.Builder()
                .top(top)
                .skip(queryInfo.skip)
                .filter(filter)
                .orderBy(filterQueryConverter.toOSAOrderBy(queryInfo.orderBy))
                .skipToken(queryInfo.skipToken)
                .customOptions(customOptions)
                .select(FilterQueryConverter.toOSASelect(queryInfo.select))
                .expand(expandNodes)
                .headersContext(headersContext);
        if (queryInfo.inlineCount != null) {
            // The odata4j inline count value is mapped to the domain enum by constant name.
            queryHolderBuilder.inlineCount(com.calvelio.osa.odata.commons.core.server.InlineCount.fromString(queryInfo.inlineCount.name()));
        }
        return queryHolderBuilder.build();
    }

    private QueryHolder buildQueryHolder(QueryInfo queryInfo, List<ExpandNode> expandNodes, ODataHeadersContext headersContext) {
        return buildQueryHolder(queryInfo, expandNodes, headersContext, null);
    }

    /**
     * With expandsPagination on, the path helper also receives the default page size and the
     * per-set page size mapping for the current tenant and product, so expanded collections are
     * paged like top-level feeds.
     */
    private PropertyPathHelper buildPropertyPathHelper(ODataContext context, QueryInfo queryInfo) {
        PropertyPathHelper pathHelper = null;
        if (expandsPagination) {
            String tenant = tenantName.get();
            String product = productId.get();
            pathHelper = new PropertyPathHelper(queryInfo, getForwardedHost(context),
                    domainConfiguration.findPageSize(null, tenant, product),
                    domainConfiguration.getPageSizeMapping(tenant, product));
        } else {
            pathHelper = new PropertyPathHelper(queryInfo, getForwardedHost(context));
        }
        return pathHelper;
    }

    /**
     * Collects content type, length, accept and the If-Match and If-None-Match headers for stream
     * and media methods. Headers of a batch part take precedence over the outer request's headers.
     * A non-numeric Content-Length makes Long.parseLong throw.
     */
    private HeadersContext buildHeadersContext(ODataContext context, String mediaType) {
        String contentType = null;        
        String accept = null;
        String ifMatch = null;
        String ifNoneMatch = null;
        String contentLength = null;
        ODataHeadersContext headersContext = context.getRequestHeadersContext();
        HeaderMap batchHeaders = (HeaderMap) context.getContextAspect(HeaderMap.class);
        if (batchHeaders != null) {
            contentType = batchHeaders.getFirst(HttpHeaders.CONTENT_TYPE);
            contentLength = batchHeaders.getFirst(HttpHeaders.CONTENT_LENGTH);
            accept = batchHeaders.getFirst(HttpHeaders.ACCEPT);
            ifMatch = batchHeaders.getFirst(HttpHeaders.IF_MATCH);
            ifNoneMatch = batchHeaders.getFirst(HttpHeaders.IF_NONE_MATCH);
        } else {
            contentType = headersContext.getRequestHeaderValue(HttpHeaders.CONTENT_TYPE);
            contentLength = headersContext.getRequestHeaderValue(HttpHeaders.CONTENT_LENGTH);
            accept = headersContext.getRequestHeaderValue(HttpHeaders.ACCEPT);
            ifMatch = headersContext.getRequestHeaderValue(HttpHeaders.IF_MATCH);
            ifNoneMatch = headersContext.getRequestHeaderValue(HttpHeaders.IF_NONE_MATCH);
        }

        HeadersContext resultHeadersContext = new HeadersContext()
                .setContentType(contentType)
                .setAccept(accept)
                .setIfMatch(ifMatch)
                .setIfNoneMatch(ifNoneMatch);

        Long contentLengthValue = null;
        if (contentLength != null && !contentLength.isEmpty()) {
            contentLengthValue = Long.parseLong(contentLength);
            resultHeadersContext.setContentLength(contentLengthValue);
        }

        return resultHeadersContext;
    }

    /**
     * Resolves the links sent with a new or updated entity into domain objects and sets them
     * through a setter named set plus the relation. A to-many relation gets an EntityCollection of
     * every referenced entity; any other relation gets the entity behind its first href. Relations
     * that are not navigation properties of the entity's type are skipped.
     */
    private void processLinks(Object domainEntity, OEntity entity) {
        Map<String, List<String>> linkMap = buildLinkMap(entity);
        for (Map.Entry<String, List<String>> entry : linkMap.entrySet()) {
            Object linkedEntity = null;
            EdmNavigationProperty navProp = entity.getEntityType().findNavigationProperty(entry.getKey());
            if(navProp != null && navProp.getToRole().getMultiplicity() == EdmMultiplicity.MANY) {
                List<Object> results = new ArrayList<>();
                for(String href : entry.getValue()) {
                    results.add(getLinkedEntity(href, navProp.getToRole()));
                }
                linkedEntity = EntityCollection.create(results);
            } else if(navProp != null) {
                linkedEntity = getLinkedEntity(entry.getValue().get(0), navProp.getToRole());
            }
            if (linkedEntity != null) {
                try {
                    Method setRelatedEntity = Utils.resolveMethod(domainEntity, "set" + entry.getKey());
                    setRelatedEntity.invoke(domainEntity, linkedEntity);
                } catch (Exception e) {
                    throw createException(e, e.getMessage());
                }
            }
        }

    }

    /**
     * Groups link hrefs by relation name in the order the links arrive; links without an href are
     * ignored.
     */
    private Map<String, List<String>> buildLinkMap(OEntity entity) {
        Map<String, List<String>> linkMap = new HashMap<>();
        for (OLink link : entity.getLinks()) {
            if (link.getHref() == null) {
                continue;
            }
            if (linkMap.get(link.getRelation()) != null) {
                linkMap.get(link.getRelation()).add(link.getHref());
                continue;
            }
            linkMap.put(link.getRelation(), new ArrayList<String>(Arrays.asList(link.getHref())));
        }
        return linkMap;
    }

    /**
     * Extracts the key from an href such as Customers('42') by taking the text from the first
     * opening to the first closing parenthesis, then loads that entity through the repository of
     * the association end's entity set with a null query holder.
     */
    private Object getLinkedEntity(String href, EdmAssociationEnd edmAssociationEnd) {
        int startIndex = href.indexOf('(');
        int endIndex = href.indexOf(')');
        OEntityKey key = OEntityKey.parse(href.substring(startIndex, endIndex + 1));
        EdmEntitySet edmEntitySet = metadata.getEdmEntitySet(edmAssociationEnd.getType());
        Repository<Object, Object> linkedRepository = resolveRepository(edmEntitySet.getName());
        Object domainEntity = linkedRepository.getOne(null, unwrapKey(key));
        return domainEntity;
    }

    /**
     * Builds metadata and reads the measurement and expand-pagination flags. expandsPagination
     * keeps its default of true when odata.expandsPagination is absent.
     */
    protected void loadRepositories() {
        buildMetadata();
        // init measurement flag
        isMeasurement = Boolean.parseBoolean(domainConfiguration.getConfigurationProperty("odata.server.measurement.enabled"));
        // init expandsPagination flag
        Boolean expandsPgn = domainConfiguration.getConfigurationPropertyAsBoolean("odata.expandsPagination");
        if (expandsPgn != null) {
            expandsPagination = expandsPgn.booleanValue();
        }
    }

    /**
     * Makes every error response include inner error details.
     */
    private class ErrorResponseExtensionFactory implements ErrorResponseExtension {
        @Override
        public boolean returnInnerError(HttpHeaders httpHeaders, UriInfo uriInfo, ODataProducerException exception) {
            return true;
        }
    }

    /**
     * Creates a fresh media link extension per request; it has no state of its own and works
     * through the enclosing producer.
     */
    private class MediaLinkExtensionFactory implements OMediaLinkExtensions {

        public OMediaLinkExtension create(final ODataContext context) {
            return new MediaLinkExtension();
        }
    }

    /**
     * Media resource handling for odata4j. Each method uses the enclosing producer's context
     * filling, interceptors, authorization and repository lookup. Unlike the producer's request
     * methods, the finally blocks here do not call clearThreadLocals.
     */
    private class MediaLinkExtension implements OMediaLinkExtension {
        @Override
        public InputStream getInputStreamForMediaLinkEntry(ODataContext odataContext, OEntity mle, String etag, EntityQueryInfo query) {
            // Streams a media resource: the set's repository must be a ResourceRepository, and the
            // key is decoded and passed as a String. Media type and ETag go to fillResponseContent
            // before the stream is returned open for the caller to read and close.
            InputStream inputStream = null;
            initTimer(new OsaTimer("Service execute [getInputStreamForMediaLinkEntry] method", LOG));
            try {
                fillContext(odataContext);
                handleInboundInterceptors(null, getHttpMethod(odataContext));
                ResourceRepository<Object, Object> repository = (ResourceRepository<Object, Object>) resolveRepository(mle.getEntitySetName());
                authorizeRepositoryRequest(repository, getHttpMethod(odataContext));
                startMainWatch();
                Object id = Utils.decode(unwrapKey(mle.getEntityKey()));
                MediaStreamWrapper mediaEntity = ((ResourceRepository<Object, Object>) repository).getStream((String) id, buildHeadersContext(odataContext, mle.getMediaTypeForStream()));
                fillResponseContent(mediaEntity.getMediaType(), mediaEntity.getMediaEntityTag());
                inputStream = mediaEntity.getStream();
                stopTimer();
                return inputStream;
            } catch (ODataProducerException | AbstractException e) {
                LOG.error(Utils.formatErrorMessage("Failed to get a media source from ", mle.getEntitySetName(), e), e);
                stopWatchError();
                throw e;
            } catch (Exception e) {
                String errorMessage = Utils.formatErrorMessage("Failed to get a media source from ", mle.getEntitySetName(), e);
                LOG.error(errorMessage, e);
                stopWatchError();
                throw createException(e, errorMessage);
            } finally {
                handleOutboundInterceptors(null);
                printTimerResults();
            }
        }

        @Override
        public String getMediaLinkContentType(ODataContext odataContext, OEntity mle) {
            // Content type and entity tag come from the subclass, which can report the values
            // passed to fillResponseContent.
            return getResponseContentType();
        }

        /**
         * gets asset etag.
         *
         * @return the media link entity tag
         */
        @Override
        public String getMediaLinkEntityTag(ODataContext taContext, OEntity mle) {
            return getMediaEntityTag();
        }

        @Override
        public OutputStream getOutputStreamForMediaLinkEntryCreate(ODataContext odataContext, OEntity mle, String etag, QueryInfo query) {
            // Create requests write the uploaded body into a new in-memory buffer.
            return new ByteArrayOutputStream();
        }

        @Override
        public OutputStream getOutputStreamForMediaLinkEntryUpdate(ODataContext odataContext, OEntity mle, String etag, QueryInfo query) {
            return new ByteArrayOutputStream();
        }

        @Override
        public OEntity getMediaLinkEntryForUpdateOrDelete(ODataContext odataContext, EdmEntitySet entitySet, OEntityKey key, HttpHeaders httpHeaders) {

            // Loads the entity behind a media resource before it is updated or deleted and
            // converts it to an OEntity. A missing context fails with 500 and a missing entity
            // with 404.
            initTimer(
                new OsaTimer(String.format("Service execute [getMediaLinkEntryForUpdateOrDelete] method for resource: %s(%s)", entitySet.getType().getFullyQualifiedTypeName(),
                    key.toKeyStringWithoutParentheses()), LOG));
            ODataType result = null;
            if (null == odataContext) {
                throw createException(Response.Status.INTERNAL_SERVER_ERROR,
                    Utils.formatErrorMessage("Failed to get a media source from ", entitySet.getName(), ": no odataContext"));
            }
            fillContext(odataContext);
            handleInboundInterceptors(null, getHttpMethod(odataContext));
            startMainWatch();
            Repository<Object, Object> repository = resolveRepository(entitySet.getName());
            try {
                authorizeRepositoryRequest(repository, getHttpMethod(odataContext));
                Object unwrapKey = unwrapKey(key);
                result = (ODataType) repository.getOne(null, unwrapKey);
                if (result == null) {
                    throw createInvalidIdFault(Response.Status.NOT_FOUND, "No entity found in entityset " + entitySet.getName() + " for key " + unwrapKey);
                }
                stopTimer();
                startTimer("Service convert OSA object to OData object");
                OEntity oEntity = oDataConverter.toOEntity(entitySet, result, new PropertyPathHelper());
                stopTimer();
                return oEntity;
            } catch (ODataProducerException | AbstractException e) {
                LOG.error(Utils.formatErrorMessage("Failed to get a media source from ", entitySet.getName(), e), e);
                stopWatchError();
                throw e;
            } catch (Exception e) {
                String errorMessage = Utils.formatErrorMessage("Failed to get a media source from ", entitySet.getName(), e);
                LOG.error(errorMessage, e);
                stopWatchError();
                throw createException(e, errorMessage);
            } finally {
                handleOutboundODataType(result);
                printTimerResults();
            }
        }

        @Override
        public String getMediaLinkContentDisposition(ODataContext odataContext, OEntity mle) {
            // Media content is always served with inline disposition; a missing context fails with
            // 500.
            if (null == odataContext) {
                throw createException(Response.Status.INTERNAL_SERVER_ERROR, "no odataContext");
            } else {
                return "inline";
            }
        }

        @Override
        public void deleteStream(ODataContext odataContext, OEntity mle, QueryInfo query) {

            // Removes a media stream through the set's ResourceRepository. The key is passed
            // without decoding, unlike getInputStreamForMediaLinkEntry.
            initTimer(new OsaTimer(String.format("Service execute [deleteStream] method for resource: %s(%s)", mle.getEntityType().getFullyQualifiedTypeName(), mle.getEntityKey()
                    .toKeyStringWithoutParentheses()), LOG));
            if (null == odataContext) {
                throw createException(Response.Status.INTERNAL_SERVER_ERROR, "no odataContext");
            }
            fillContext(odataContext);
            handleInboundInterceptors(null, getHttpMethod(odataContext));
            startMainWatch();
            ResourceRepository<Object, Object> repository = (ResourceRepository<Object, Object>) resolveRepository(mle.getEntitySetName());
            try {
                authorizeRepositoryRequest(repository, getHttpMethod(odataContext));
                Object id = unwrapKey(mle.getEntityKey());
                repository.removeStream((String) id, buildHeadersContext(odataContext, null));
                stopTimer();
            } catch (ODataProducerException | AbstractException e) {
                LOG.error(Utils.formatErrorMessage("Failed to delete a media source from ", mle.getEntitySetName(), e), e);
                stopWatchError();
                throw e;
            } catch (Exception e) {
                String errorMessage = Utils.formatErrorMessage("Failed to delete a media source from ", mle.getEntitySetName(), e);
                LOG.error(errorMessage, e);
                stopWatchError();
                throw createException(e, errorMessage);
            } finally {
                handleOutboundInterceptors(null);
                printTimerResults();
            }
        }

        @Override
        public OEntity createMediaLinkEntry(ODataContext odataContext, EdmEntitySet entitySet, HttpHeaders httpHeaders, MultivaluedMap<String, String> batchResourceHeaders) {
            // Returns an empty request entity with no properties or links; the domain entity and
            // its content are produced later by updateMediaLinkEntry from the uploaded stream.
            fillContext(odataContext);
            handleInboundInterceptors(null, getHttpMethod(odataContext));
            try {
                return OEntities.createRequest(entitySet, Collections.emptyList(), Collections.emptyList());
            } catch (Exception e) {
                String errorMessage = Utils.formatErrorMessage("Failed to create a media source for ", entitySet.getName(), e);
                LOG.error(errorMessage, e);
                throw createException(e, errorMessage);
            } finally {
                handleOutboundInterceptors(null);
            }
        }

        @Override
        public OEntity updateMediaLinkEntry(ODataContext ctx, OEntity mle, OutputStream outstream) {
            // The OutputStream variant returns null.
            return null;
        }

        @Override
        public OEntity updateMediaLinkEntry(ODataContext odataContext, OEntity mle, InputStream inputStream) {
            // Saves uploaded media content. The media link entry is converted to a domain entity
            // and its id, which may still be null, is passed to saveStream. An entity returned in
            // the stream context replaces the converted one, and a missing id is taken from the
            // context. The result is converted back, and an OEntity without key fails with 500.
            initTimer(new OsaTimer("Service execute [updateMediaLinkEntry] method", LOG));
            AbstractEntity domainEntity = null;
            try {
                fillContext(odataContext);
                handleInboundInterceptors(null, getHttpMethod(odataContext));
                startMainWatch();
                ResourceRepository<Object, Object> repository = (ResourceRepository<Object, Object>) resolveRepository(mle.getEntitySetName());
                authorizeRepositoryRequest(repository, getHttpMethod(odataContext));
                domainEntity = (AbstractEntity) oDataConverter.fromOEntity(mle, mle.getEntityType().getFullyQualifiedTypeName(), validationRequestEnabled);
                MediaStreamContext mec = repository.saveStream(domainEntity.getId(), inputStream, buildHeadersContext(odataContext, mle.getMediaTypeForStream()));
                if(mec.getEntity() != null) {
                    domainEntity = (AbstractEntity) mec.getEntity();
                }
                if (domainEntity.getId() == null) {
                    domainEntity.setId(mec.getEntityId());
                }
                mle = convertDomainEntity(domainEntity, mle.getEntitySetName());
                stopTimer();
            } catch (ODataProducerException | AbstractException e) {
                LOG.error(Utils.formatErrorMessage("Failed to update a media source from ", mle.getEntitySetName(), e), e);
                stopWatchError();
                throw e;
            } catch (Exception e) {
                String errorMessage = Utils.formatErrorMessage("Failed to update a media source from ", mle.getEntitySetName(), e);
                LOG.error(errorMessage, e);
                stopWatchError();
                throw createException(e, errorMessage);
            } finally {
                handleOutboundODataType(domainEntity);
                printTimerResults();
            }
            return mle;
        }

        private OEntity convertDomainEntity(Object domainEntity, String entitySetName) {
            OEntity mle = oDataConverter.toOEntity(metadata.getEdmEntitySet(entitySetName), domainEntity, new PropertyPathHelper());
            if (mle.getEntityKey() == null) {
                throw createException(Response.Status.INTERNAL_SERVER_ERROR, "Entity ID cannot be null");
            }
            return mle;
        }
    }

    /**
     * Keys are expected to be single-valued; the raw value is returned.
     */
    private Object unwrapKey(OEntityKey oEntityKey) {
        return oEntityKey.asSingleValue();
    }

    /**
     * Retrieve base Url that was forwarded from another service.
     * @param context {@link ODataContext}
     * @return forwarded host
     */
    private String getForwardedHost(ODataContext context) {
        // Gathers the request headers, the URI info (the CXF implementation first, then the
        // generic interface) and any batch part headers, and lets BaseResource compute the
        // forwarded base URL used in generated links.
        HttpHeaders headers = (HttpHeaders) context.getContextAspect(HttpHeaders.class);
        UriInfo uriInfo = (UriInfo) context.getContextAspect(UriInfoImpl.class);
        if (uriInfo == null) {
            uriInfo = (UriInfo) context.getContextAspect(UriInfo.class);
        }
        MultivaluedMap<String, String> bodyPartHeaders = (MultivaluedMap<String, String>) context.getContextAspect(MultivaluedMap.class);

        return BaseResource.getForwardedBaseUrl(headers, bodyPartHeaders, uriInfo);
    }

    /**
     * Without an entity set, for example for non-entity collection returns, an empty list is
     * returned and the expand ThreadLocal is left untouched.
     */
    private List<ExpandNode> buildExpandList(final List<EntitySimpleProperty> expand, EdmEntitySet edmEntitySet, Optional<EdmEntityType> derivedType) {
        if (edmEntitySet == null) {
            return new ArrayList<>();
        }
        resolveExpandNodes(expand, edmEntitySet.getName(), derivedType);
        return new ArrayList<>(expandNodes.get().values());
    }

    /**
     * Handles PUT, PATCH and MERGE for one entity. The key must be a non-empty string, the
     * repository must be an UpdatableRepository, otherwise nothing is saved and no error is
     * raised, and the entity is converted, authorized, intercepted and has its links resolved
     * before the save.
     */
    @SuppressWarnings("unchecked")
    private void updateMergeEntity(ODataContext context, String entitySetName, OEntity entity) {
        try {
            initTimer(new OsaTimer(String.format("Service execute [updateEntity(%s)] request for EntitySet: %s", entity.getEntityKey().toKeyStringWithoutParentheses(), entitySetName), LOG));
            startMainWatch();
            fillContext(context);
            validateRequestId(unwrapKey(entity.getEntityKey()));
            Repository<Object, Object> repository = resolveRepository(entitySetName);
            if (repository instanceof UpdatableRepository) {
                Object domainEntity = oDataConverter.fromOEntity(entity, entity.getEntityType().getFullyQualifiedTypeName(), validationRequestEnabled);
                ODataHttpMethod httpMethod = getHttpMethod(context);
                authorizeRepositoryRequest(repository, httpMethod);
                handleInboundODataType((ODataType)domainEntity, getHttpMethod(context));
                processLinks(domainEntity, entity);
                // PATCH and MERGE pass only the sent properties as a Delta, and PUT saves the
                // whole entity. Any other method saves nothing.
                if (httpMethod.equals(ODataHttpMethod.PATCH) || httpMethod.equals(ODataHttpMethod.MERGE)) {
                    Delta deltaEntity = new DeltaImpl(entity, oDataConverter, domainEntity.getClass());
                    ((UpdatableRepository) repository).patch(unwrapKey(entity.getEntityKey()), deltaEntity);
                } else if (httpMethod.equals(ODataHttpMethod.PUT)) {
                    ((UpdatableRepository) repository).save(domainEntity);
                }
            }
        } catch (ODataProducerException | AbstractException e) {
            LOG.error(Utils.formatErrorMessage("Failed to update an entity from ", entitySetName, e), e);
            throw e;
        } catch (Exception e) {
            String errorMessage = Utils.formatErrorMessage("Failed to update an entity from ", entitySetName, e);
            LOG.error(errorMessage, e);
            throw createException(e, errorMessage);
        } finally {
            handleOutboundInterceptors(null);
            stopTimer();
            printTimerResults();
            clearThreadLocals();
        }
    }

    /**
     * Carries everything executeFunction prepared and returned to the response builders: expand
     * nodes, entity set, derived type, bean, query holder, raw result and the invoked method's
     * annotations.
     */
    private class FunctionContext {
        List<ExpandNode> expandNodeList;
        EdmEntitySet edmEntitySet;
        Optional<EdmEntityType> derivedType;
        QueryHolder queryHolder;
        Object methodResult;
        ServiceOperations serviceOperations;
        Map<Class<?>, Annotation> methodAnnotations;

        public FunctionContext(List<ExpandNode> expandNodeList, EdmEntitySet edmEntitySet, Optional<EdmEntityType> derivedType, ServiceOperations serviceOperations,
            QueryHolder queryHolder, Object methodResult, Map<Class<?>, Annotation> methodAnnotations) {
            super();
            this.expandNodeList = expandNodeList;
            this.edmEntitySet = edmEntitySet;
            this.derivedType = derivedType;
            this.serviceOperations = serviceOperations;
            this.queryHolder = queryHolder;
            this.methodResult = methodResult;
            this.methodAnnotations = methodAnnotations;
        }

        public List<ExpandNode> getExpandNodeList() {
            return expandNodeList;
        }

        public EdmEntitySet getEdmEntitySet() {
            return edmEntitySet;
        }

        public Optional<EdmEntityType> getDerivedType() {
            return derivedType;
        }

        public ServiceOperations getServiceOperations() {
            return serviceOperations;
        }

        public QueryHolder getQueryHolder() {
            return queryHolder;
        }

        public Object getMethodResult() {
            return methodResult;
        }

        public Map<Class<?>, Annotation> getMethodAnnotations() {
            return methodAnnotations;
        }
    }

    /** 
    * Return Http Method from Edm context.
    * @param context OData Context.
    * @return Http Method from Edm literal, GET if none is set.
    */
    protected ODataHttpMethod getHttpMethod(ODataContext context) {
        // Maps the odata4j HTTP method to the domain enum by constant name, defaulting to GET when
        // the context carries none; a name without a matching constant makes valueOf throw
        // IllegalArgumentException.
        org.odata4j.core.ODataHttpMethod oDataHttpMethod =
                (org.odata4j.core.ODataHttpMethod) context.getContextAspect(org.odata4j.core.ODataHttpMethod.class);
        ODataHttpMethod httpMethod;
        if (oDataHttpMethod == null) {
            httpMethod = ODataHttpMethod.GET;
        } else {
            httpMethod = ODataHttpMethod.valueOf(oDataHttpMethod.name());
        }
        return httpMethod;
    }

    /**
     * Change set boundaries do nothing, so operations inside a batch change set are not grouped by
     * this producer.
     */
    @Override
    public void beginChangeSetBoundary() {
        // No implementation
    }

    @Override
    public void commitChangeSetBoundary() {
        // No implementation
    }

    @Override
    public void rollbackChangeSetBoundary() {
        // No implementation

    }

    @Override
    public EntityResponse createResponseForBatchPostOperation(String entitySetName, OEntity entity) {
        // The posted entity is returned as given, without a repository call.
        return Responses.entity(entity);
    }

    @PreDestroy
    private void clearThreadLocals() {
        resultQueryOperation.remove();
        currentRepository.remove();
        expandNodes.remove();
        tenantName.remove();
        productId.remove();
        OsaTimer.clearThreadTimer();
        if (isClearMDC) {
            MDC.clear();
        }
    }

    /**
     * Counts entities for an entity set, authorized as GET whatever the request method was. The
     * repository counts by itself when it handles filtering or when there is no $filter; otherwise
     * all entities are loaded and filtered in memory. A null queryInfo gives 0.
     */
    private long getCount(String entitySetName, Optional<EdmEntityType> derivedType, QueryInfo queryInfo) throws Exception {
        long count = 0L;
        Repository<Object, Object> repository = resolveRepository(entitySetName);
        authorizeRepositoryRequest(repository, ODataHttpMethod.GET);
        RepositoryBehavior repositoryBehavior = Utils.getRepositoryBehavior(repository);

        if (queryInfo != null) {
            if (repositoryBehavior.handlesEverything() || repositoryBehavior.handlesFilter() || queryInfo.filter == null) {
                count = getCustomCount(entitySetName, derivedType, queryInfo, repository);
            } else {
                count = getGeneralCount(entitySetName, derivedType, queryInfo, repository);
            }
        }
        return count;
    }

    /**
     * Loads the whole set, or the derived type, with no query holder and counts the objects that
     * pass the in-memory $filter.
     */
    private long getGeneralCount(String entitySetName, Optional<EdmEntityType> derivedType, QueryInfo queryInfo, Repository<Object, Object> repository) throws Exception {
        long count = 0L;
        EntityCollection<Object> result;
        if (derivedType.isEmpty()) {
            result = repository.getAll(null);
        } else {
            result = repository.getAll(Utils.findMappedClass(derivedType.get().getFullyQualifiedTypeName()), null);
        }
        Enumerable<Object> objects = Enumerable.create(result.asList());

        PropertyModel propertyModel = osaEdmGenerator.getPropertyModelByTypeName(derivedType.map(EdmStructuralType::getName)
            .orElse(metadata.getEdmEntitySet(entitySetName).getType().getName()));

        objects = objects.where(filterToPredicate(queryInfo.filter, propertyModel));
        count = objects.count();

        return count;
    }

    /**
     * Converts $filter, which may be null, to the domain form and lets the repository count,
     * passing the derived type's domain class when one is given.
     */
    private long getCustomCount(String entitySetName, Optional<EdmEntityType> derivedType, QueryInfo queryInfo, Repository<Object, Object> repository) throws Exception {
        long count = 0L;
        EdmEntitySet edmEntitySet = entitySetName != null ? metadata.findEdmEntitySet(entitySetName) : null;
        FilterQueryConverter filterQueryConverter = new FilterQueryConverter(oDataConverter.getODataTypeMapper(), edmEntitySet);
        if (derivedType.isEmpty()) {
            count = repository.getCount(filterQueryConverter.toOSAFilter(queryInfo.filter));
        } else {
            count = repository.getCount(Utils.findMappedClass(derivedType.get().getFullyQualifiedTypeName()), filterQueryConverter.toOSAFilter(queryInfo.filter));
        }

        return count;
    }

    /**
     * Init client signature (tenant name and product id) for the current request.
     * @param context OData Context.
     */
    protected void initClientSignature(ODataContext context) {
        // Sets the tenant and product ThreadLocals used for page size and top lookups. Inside a
        // batch part, whose headers come as a non-empty MultivaluedMap, the Tenant and ProductId
        // values are taken from those headers; otherwise from the request headers. A missing
        // header leaves the current value unchanged.
        MultivaluedMap<?, ?> multivaluedMap = (MultivaluedMap<?, ?>) context.getContextAspect(MultivaluedMap.class);
        if ((multivaluedMap == null) || multivaluedMap.isEmpty()) {
            String value = context.getRequestHeadersContext().getRequestHeaderValue("Tenant");
            if (value != null) {
                tenantName.set(value);
            }
            value = context.getRequestHeadersContext().getRequestHeaderValue("ProductId");
            if (value != null) {
                productId.set(value);
            }
        } else {
            // Tenant Name & Product Id taken from the multivalued headers map
            Object object = ((MultivaluedMap) context.getContextAspect(MultivaluedMap.class)).getFirst("Tenant");
            if (object != null) {
                tenantName.set(object.toString());
            }

            object = ((MultivaluedMap) context.getContextAspect(MultivaluedMap.class)).getFirst("ProductId");
            if (object != null) {
                productId.set(object.toString());
            }
        }
    }

    /**
     * get domain entity from OData object.
     * @param oComplexObject OData object
     * @return domain entity
     */
    public ODataType convertFromOData(OComplexObject oComplexObject) {
        // Converts an OData complex object back to its domain type, looked up by the object's
        // fully qualified type name, with validation when validationRequestEnabled is set;
        // failures map to 400 or 500.
        String fqName = oComplexObject.getType().getFullyQualifiedTypeName();
        try {
            return oDataConverter.fromOEntity(oComplexObject, fqName, validationRequestEnabled);
        } catch (Exception e) {
            throw createException(e, "Failed convert type: [" + oComplexObject.getType().getFullyQualifiedTypeName() + "]: " + e.getMessage());
        }

    }

    /**
     * get domain entity from OData object.
     * @param oObject OData object
     * @return domain entity
     */
    private ODataType convertFromOData(OStructuralObject oObject) {
        // Used when outbound interceptors need domain objects from a rendered response; entities
        // are converted by their entity type's name, other objects by their own type's name.
        try {
            String fqName = getFQN(oObject);
            return oDataConverter.fromOEntity(oObject, fqName, validationRequestEnabled);
        } catch (Exception e) {
            throw createException(e, "Failed convert type: [" + oObject.getType().getFullyQualifiedTypeName() + "]");
        }

    }

    /**
     * get entities fully qualified name.
     * @param entity OData object for building FQN
     * @return entity`s FQN
     */
    private String getFQN(OObject entity) {
        String fqName = null;
        if (entity instanceof OEntity) {
            fqName = ((OEntity) entity).getEntityType().getFullyQualifiedTypeName();
        } else {
            fqName = entity.getType().getFullyQualifiedTypeName();
        }
        return fqName;
    }

    /**
     * Check if id is empty.
     * @param id Entity ID
     */
    private void validateRequestId(Object id) {
        // The id must be a String; an empty string is rejected with 400 before any repository
        // call.
        if (((String) id).equals("")) {
            throw createInvalidIdFault(Response.Status.BAD_REQUEST, "No entity id provided in the request");
        }
    }

    /**
     * get Navigation Property id.
     * @return entity id
     */
    private Object getNavigationPropertyId() {
        // For a simple-property request: uses the key of the tail operation when the path gave
        // one, otherwise the id of the entity that operation loaded. For Customer/Name the
        // Customer segment has no key, so the loaded customer's id is used.
        Object id = null;
        OEntityKey oEntityKey = resultQueryOperation.get().getEntityKey();

        if (oEntityKey == null && resultQueryOperation.get().getResult() != null) {
            id = ((AbstractEntity)resultQueryOperation.get().getResult()).getId();
        } else {
            id = unwrapKey(resultQueryOperation.get().getEntityKey());
        }
        return id;
    }
    
    /**
     * Start timer.
     * @param taskName task name
     */
    private void startTimer(String taskName) {
        // The timer helpers call the protected watch hooks only when isMeasurement is true; the
        // hooks are empty unless a subclass overrides them.
        if (isMeasurement) {
            startWatch(taskName);
        }
    }
    
    /**
     * Stop timer.
     */
    private void stopTimer() {
        if (isMeasurement) {
            stopWatch();
        }
    }
    
    /**
     * Init timer.
     * @param timer OSATimer object
     */
    private void initTimer(OsaTimer timer) {
        if (isMeasurement) {
            initWatch(timer);
        }
    }
    
    /**
     * Print timer results.
     */
    private void printTimerResults() {
    	if (isMeasurement) {
    		printWatchResults();
    	}
    }
    


    /**
     * Handle inbound interceptors and callbacks.
     * @param domainEntityOrCollection POJO entities to be intercepted
     * @param method HTTP Method
     */
    protected abstract void handleInboundInterceptors(List<? extends ODataType> domainEntityOrCollection, ODataHttpMethod method);

    /**
     * Handle outbound interceptors and callbacks.
     * @param domainEntityOrCollection POJO entities to be intercepted
     */
    protected abstract void handleOutboundInterceptors(List<? extends ODataType> domainEntityOrCollection);

    /**
     * Outbound interceptors always run once per request; a null entity passes null rather than an
     * empty list.
     */
    private void handleOutboundODataType(ODataType oEntity) {
        if (oEntity != null) {
            handleOutboundInterceptors(Arrays.asList(oEntity));
        } else {
            handleOutboundInterceptors(null);
        }
    }

    private void handleInboundODataType(ODataType oEntity, ODataHttpMethod httpMethod) {
        if (oEntity != null) {
            handleInboundInterceptors(Arrays.asList(oEntity), httpMethod);
        } else {
            handleInboundInterceptors(null, httpMethod);
        }
    }

    /**
     * Handle outbound interceptors and callbacks based by entity (or) list of entities (of) in Responses.
     * @param baseResponse Response on odata request
     */
    private void handleOutboundResponse(BaseResponse baseResponse) {
        // Converts the rendered response back into domain objects for outbound interceptors:
        // single entities and complex objects become one-element lists, feeds and collections
        // become lists, skipping collection items that are not structural objects. Any other
        // response, or none, passes null.
        if (baseResponse != null) {
            if (baseResponse instanceof EntityResponse) {
                OEntity entity = ((EntityResponse) baseResponse).getEntity();
                if (entity != null) {
                    ODataType oDataType = convertFromOData(entity);
                    handleOutboundODataType(oDataType);
                } else {
                    handleOutboundInterceptors(null);
                }
            } else if (baseResponse instanceof ComplexObjectResponse) {
                OComplexObject complexObject = ((ComplexObjectResponse) baseResponse).getObject();
                if (complexObject != null) {
                    ODataType oDataType = convertFromOData(complexObject);
                    handleOutboundODataType(oDataType);
                } else {
                    handleOutboundInterceptors(null);
                }
            } else if (baseResponse instanceof EntitiesResponse) {
                List<ODataType> convertedEntities = new ArrayList<>();
                for (OEntity oEntity : ((EntitiesResponse) baseResponse).getEntities()) {
                    convertedEntities.add(convertFromOData(oEntity));
                }
                handleOutboundInterceptors(convertedEntities);
            } else if (baseResponse instanceof CollectionResponse<?>) {
                List<ODataType> convertedEntries = new ArrayList<>();
                Iterator<OObject> itr = ((CollectionResponse) baseResponse).getCollection().iterator();
                while (itr.hasNext()) {
                    OObject obj = itr.next();
                    if (obj instanceof OStructuralObject) {
                        convertedEntries.add(convertFromOData((OStructuralObject)obj));
                    }
                }
                handleOutboundInterceptors(convertedEntries);
            }  else {
                handleOutboundInterceptors(null);
            }
        } else {
            handleOutboundInterceptors(null);
        }
    }
    
    /**
     * Start main watch for monitoring.
     */
    protected void startMainWatch() {
        // The main watch times the repository or operation call itself, separately from the
        // conversion tasks started with startTimer.
        if (isMeasurement) {
            String taskName = "Service repository method executing";
            startMainTask(taskName);
        }
    }
    
    /**
     * Stop watch for error.
     */
    protected void stopWatchError() {
        // Stops the running watch when a request fails, so its time is still recorded before
        // printTimerResults runs.
        if (isMeasurement) {
            stopWatch();
        }
    }

    // Measurement hooks, empty by default

    /**
     * Timer initialization.
     * @param timer OSATimers
     */
    protected void initWatch(OsaTimer timer) {

    }

    /**
     * Start timer for specific name.
     * @param name taskName
     */
    protected void startWatch(String name) {

    }

    /**
     * Stop timer watch.
     */
    protected void stopWatch() {

    }

    /**
     * start Main task.
     * @param taskName Main SUB task
     */
    protected void startMainTask(String taskName) {

    }

    /**
     * print results task.
     */
    protected void printWatchResults() {

    }

    /**
     * copy and save timers for specific thread.
     */
    protected void copyTasks() {

    }

}
