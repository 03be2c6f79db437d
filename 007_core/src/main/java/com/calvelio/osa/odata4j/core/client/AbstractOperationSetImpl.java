package com.calvelio.osa.odata4j.core.client;

import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.client.request.OperationMediaRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;
import com.calvelio.osa.odata.commons.core.exception.ClientException;
import com.calvelio.osa.odata4j.core.client.request.FunctionRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.RequestBuilder;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;
import com.calvelio.osa.odata4j.core.utils.ODataConverter;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.core4j.Enumerable;
import org.odata4j.core.OComplexObject;
import org.odata4j.core.OComplexObjects;
import org.odata4j.core.OEntityCollection;
import org.odata4j.core.OEnumObject;
import org.odata4j.core.OObject;
import org.odata4j.core.OProperty;
import org.odata4j.core.OSimpleObject;
import org.odata4j.core.OStructuralObject;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmType;
import org.odata4j.producer.PropertyPathHelper;
import org.odata4j.producer.QueryInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract operation set implementation.
 */
public abstract class AbstractOperationSetImpl {

    protected final ConsumerFactory consumerFactory;
    protected final ODataConverter<ODataType> oDataConverter;
    protected Boolean isClearClientContext;
    protected boolean isClientMeasurement;
    private boolean validateResponse;
    private static final Logger LOG = LoggerFactory.getLogger(AbstractOperationSetImpl.class);


    /**
     * Boolean.parseBoolean yields false for a missing property, so client-context clearing and
     * measurement are off unless configured. Response validation also defaults to false.
     */
    protected AbstractOperationSetImpl(ConsumerFactory consumerFactory, OData4jConfiguration configuration) {
        this.oDataConverter = configuration.getOdataConverter();
        this.consumerFactory = consumerFactory;
        //Check client context clear in configuration
        this.isClearClientContext = Boolean
                .parseBoolean(configuration.getDomainConfiguration().getConfigurationProperty(
                        "odata.client.context.clear"));

        isClientMeasurement = Boolean.parseBoolean(configuration.getDomainConfiguration().getConfigurationProperty(
                "odata.client.measurement.enabled"));
        this.validateResponse = configuration.getDomainConfiguration().getConfigurationPropertyAsBoolean(
                "validation.response.enabled", false);
    }

    /**
     * After service call.
     */
    protected void afterServiceCall() {
        //To be implemented by subclass
    }

    /**
     * Handle inbound entity.
     *
     * @param entities the entities
     */
    protected void handleInboundEntity(List<? extends ODataType> entities) {
        // Nothing to do
    }

    /**
     * Handle outbound entities.
     *
     * @param entries the entities
     * @param httpMethod the http method
     */
    protected void handleOutboundEntity(List<? extends ODataType> entries, ODataHttpMethod httpMethod) {
        // Nothing to do
    }

    /**
     * Execute void operation.
     *
     * @param request A request to invoke
     * @param builder A query builder
     * @param functionName A function name
     */
    protected void executeOperation(ODataType request, QueryBuilder.Builder builder, String functionName) {
        executeOperation(request, builder, (Class<Void>) null, functionName);
    }

    /**
     * Execute a function on the resource collection.
     * @param <T> the type parameter
     * @param request the request object
     * @param builder the query builder
     * @param returnType the return type
     * @param functionName the function name
     * @return the entity collection
     */
    protected <T> EntityCollection<T> executeCollectionOperation(ODataType request, QueryBuilder.Builder builder, Class<T> returnType,
            String functionName) {
        return executeCollectionOperation(request, builder, returnType, functionName, ODataHttpMethod.POST);
    }

    /**
     * Execute a function on the resource collection.
     * @param <T> the type parameter
     * @param request the request object
     * @param builder the query builder
     * @param returnType the return type
     * @param functionName the function name
     * @param httpMethod the http method
     * @return the entity collection
     */
    protected <T> EntityCollection<T> executeCollectionOperation(ODataType request, QueryBuilder.Builder builder, Class<T> returnType, String functionName, ODataHttpMethod httpMethod) {
        // The timer is initialised before anything else so that conversion timing started inside
        // request building belongs to this operation.
        initTimer(new OsaTimer("Client execute collection operation: " + functionName, LOG));
        handleOutboundEntity(request, httpMethod);
        List<T> resultList = new ArrayList<>();
        EntityCollection<T> entityCollection = new EntityCollection<>();
        // The request is built here, outside the try below. Conversion of the request object into
        // the "request" parameter happens at this point.
        FunctionRequestWrapper functionRequest = (FunctionRequestWrapper) getCollectionOperationRequest(request, builder, returnType, functionName, httpMethod).getWrappedRequest();
        OEntityCollection<OObject> oEntityCollection = null;
        try {
            oEntityCollection = functionRequest.executeQuery();
        } catch (Exception e) {
            stopTimer();
            printTimerResults();
            handleInboundEntity(null);
            clearThreadLocals();
            throw e;
        } finally {
            afterServiceCall();
        }

        startTimer("Client convert OData objects to OSA objects");
        try {
            if (oEntityCollection != null && oEntityCollection.getEntities() != null) {
                List<OObject> entityList = oEntityCollection.getEntities().toList();
                // The list, next link and count are only set when at least one entity came back.
                // An empty response returns an EntityCollection with none of them set.
                if (!entityList.isEmpty()) {
    
                    Object object = oEntityCollection.getEntities().toList().get(0);
                    // The type of the first element decides the whole collection. If it is an
                    // OEnumObject, no element is converted and the entity list is set to an empty
                    // list.
                    boolean isEnum = object instanceof OEnumObject;
                    if (!isEnum) {
                        for (OObject oObject : oEntityCollection.getEntities()) {
                            T result = convert(oObject, returnType, functionName);
                            // Null conversion results are dropped, so the result list can be
                            // shorter than the response.
                            if (result != null) {
                                resultList.add(result);
                            }
                        }
                    }
    
                    entityCollection.setEntities(resultList);
                    if (oEntityCollection.getNext() != null) {
                        entityCollection.setNext(oEntityCollection.getNext());
                    }
                    if (oEntityCollection.getCount() != null) {
                        entityCollection.setCount(oEntityCollection.getCount().intValue());
                    }
                }
            }
        } finally {
            List<ODataType> dataTypeList = null;
            // The inbound hook gets the results only when the first element is an ODataType; the
            // cast assumes every element shares that type. Otherwise it receives null.
            if (resultList != null && !resultList.isEmpty() && resultList.get(0) instanceof ODataType) {
                dataTypeList = (List<ODataType>) resultList;
            }

            handleInboundEntities(dataTypeList);
            stopTimer();
            printTimerResults();
            clearThreadLocals();
        }

        return entityCollection;
    }

    /**
     * Execute a function on the resource entity.
     * @param <T> the type parameter
     * @param request the request object
     * @param builder the query builder
     * @param returnType the return type
     * @param functionName the function name
     * @return the t
     */
    protected <T> T executeOperation(ODataType request, QueryBuilder.Builder builder, Class<T> returnType, String functionName) {
        return executeOperation(request, builder, returnType, functionName, ODataHttpMethod.POST);
    }

    /**
     * Execute a function on the resource entity.
     * @param <T> the type parameter
     * @param request the request object
     * @param builder the query builder
     * @param returnType the return type
     * @param functionName the function name
     * @param httpMethod the http method
     * @return the t
     */
    protected <T> T executeOperation(ODataType request, QueryBuilder.Builder builder, Class<T> returnType, String functionName, ODataHttpMethod httpMethod) {
        // Same cleanup contract as the collection variant: a failure during execution triggers
        // stop, print, a null inbound hook and thread-local clearing, and afterServiceCall always
        // follows.
        initTimer(new OsaTimer("Client execute operation: " + functionName, LOG));
        handleOutboundEntity(request, httpMethod);
        FunctionRequestWrapper functionRequest = (FunctionRequestWrapper) getOperationRequest(request, builder,
                returnType, functionName, httpMethod).getWrappedRequest();
        Enumerable<OObject> response = null;
        try
        {
            response = functionRequest.execute();
        } catch (Exception e)
        {
            stopTimer();
            printTimerResults();
            handleInboundEntity(null);
            clearThreadLocals();
            throw e;
        } finally {
            afterServiceCall();
        }
        T result = null;
        try {
            // Only the first element of the response is converted; any further elements are
            // ignored. An empty or null response yields null.
            if (response != null && !response.toList().isEmpty()) {
                result = convert(response.toList().get(0), returnType, functionName);
            }
        } finally{
            stopTimer();
            printTimerResults();
            List<ODataType> dataTypeList = null;
            // A null or non-ODataType result is reported to the inbound hook as null rather than
            // an empty list.
            if (result instanceof ODataType) {
                dataTypeList = Arrays.asList((ODataType)result);
            }
    
            handleInboundEntities(dataTypeList);
            clearThreadLocals();
        }

        return result;
    }

    /**
     * Convert OData object to OSA object.
     *
     * @param <T> the type parameter
     *
     * @param oObject OData object
     * @param returnType the return type
     * @param functionName the function name
     * @return the t
     *
     * @throws ClientException the client exception
     */
    private <T> T convert(OObject oObject, Class<T> returnType, String functionName) throws ClientException{
        // Structural results are converted against the function import's declared return type.
        // Anything else is treated as an OSimpleObject, so other OObject kinds fail on the cast.
        T result = null;

        if (oObject instanceof OStructuralObject) {
            EdmType edmType = oDataConverter.getMetadata().findEdmFunctionImport(functionName).getReturnType();
            // For collection-returning functions the item type is compared, because each element
            // is converted on its own.
            if (edmType instanceof EdmCollectionType) {
                //Case of Edm.Collection
                edmType = ((EdmCollectionType) edmType).getItemType();
            }
            //Check same returnType EdmType
            if (((OStructuralObject) oObject).getType().getFullyQualifiedTypeName().equals(edmType.getFullyQualifiedTypeName())){
                result = (T) oDataConverter.convertStructuralObject((OStructuralObject) oObject, validateResponse);
            }
            else {
                result = (T) oDataConverter.convertStructuralObject((OStructuralObject) oObject, edmType, validateResponse);
            }
        } else {
            // Enum return types arrive as ordinal integers and are mapped separately; all other
            // simple values go through the generic converter.
            if (returnType.isEnum()) {
                result = convertEnum(returnType, (OSimpleObject) oObject);
            } else {
                result = (T) oDataConverter.convertSimpleObject((OSimpleObject) oObject);
            }
        }

        return result;
    }

    /**
     * Generate request builder
     * @param oDataType the request object
     * @param builder the query builder
     * @param returnType the return type
     * @return the request builder
     */
    private RequestBuilder generateRequestBuilder(ODataType oDataType, QueryBuilder.Builder builder, Class<?> returnType){
        RequestBuilder requestBuilder = null;
        QueryBuilder.Builder qBuilder = builder;
        // Add extra headers
        if (builder == null) {
            qBuilder = new QueryBuilder.Builder(ODataVersion.V3);
        }
        if (returnType == null) {
            // A null return type is sent as the name of Void.TYPE, which is "void".
            setExtraHeaders(qBuilder, Void.TYPE.getName());
        } else {
            setExtraHeaders(qBuilder, returnType.getName());
        }

        // Convert OSA object to OData object
        startTimer("Client convert OSA object to OData object");
        EdmComplexType complexTyperequest = null;
        try
        {
            // A fresh QueryInfo gives a path helper without select or expand restrictions for the
            // request object.
            QueryInfo queryInfo = new QueryInfo();
            PropertyPathHelper pathHelper = new PropertyPathHelper(queryInfo);
            complexTyperequest = oDataConverter.resolveEdmComplexType(oDataType);
            List<OProperty<?>> propertiesrequest = new ArrayList<>();
            oDataConverter.addPropertiesFromObject((EdmEntitySet) null, oDataType, complexTyperequest, propertiesrequest, pathHelper);
            OComplexObject requestParam = OComplexObjects.create(complexTyperequest, propertiesrequest);
            requestBuilder = new RequestBuilder(qBuilder.build());
            // The whole request object travels as one complex-typed parameter named "request".
            requestBuilder.addParameter("request", requestParam);
        }
        catch(Exception e)
        {
            // Any conversion failure surfaces as a ClientException naming the request class. The
            // finally block still stops the conversion timer.
            throw new ClientException("Failed convert complex type: [" + oDataType.getClass().getName() + "]: " + e.getMessage(), e);
        }
        finally {
            stopTimer();
        }
        return requestBuilder;
    }

    /**
     * Execute a function returning a stream.
     * @param request the request object
     * @param builder the query builder
     * @param returnType the return type
     * @param functionName the function name
     * @return the media stream wrapper containing the stream as well as header values
     */
    protected MediaStreamWrapper executeStreamOperation(ODataType request, QueryBuilder.Builder builder, Class<InputStream> returnType, String functionName) {
        return executeStreamOperation(request, builder, returnType, functionName, ODataHttpMethod.POST);
    }

    /**
     * Execute a function returning a stream.
     * @param request the request object
     * @param builder the query builder
     * @param returnType the return type
     * @param functionName the function name
     * @param httpMethod the http method
     * @return the media stream wrapper containing the stream as well as header values
     */
    protected MediaStreamWrapper executeStreamOperation(ODataType request, QueryBuilder.Builder builder, Class<InputStream> returnType, String functionName, ODataHttpMethod httpMethod) {
        initTimer(new OsaTimer("Client execute operation: " + functionName, LOG));
        // The response stream is not an entity, so the inbound hook always receives null. Unlike
        // the other operations, afterServiceCall runs last, after thread locals are cleared, and
        // on success as well as failure.
        handleOutboundEntity(request, httpMethod);
        MediaStreamWrapper streamWrapper = null;
        try {
            RequestBuilder requestBuilder = generateRequestBuilder(request, builder, returnType);

            streamWrapper = ((FunctionRequestWrapper)requestBuilder.getOperationRequest(consumerFactory, functionName, true, httpMethod).getWrappedRequest()).executeQueryAsStream();
        } finally {
            stopTimer();
            printTimerResults();
            handleInboundEntities(null);
            clearThreadLocals();
            afterServiceCall();
        }

        return streamWrapper;
    }

    /**
     * Convert Odata value to client Enum.
     */
    private <T> T convertEnum(Class<T> returnType, OSimpleObject oObject) {

        // retrieve the ordinal value from the object
        Integer value = (Integer) oObject.getValue();

        try {
            // Retrieve Enum array with ordinal values
            Method valuesEnum = returnType.getDeclaredMethod("values");
            // values() is static, so it is invoked with a null receiver.
            Object[] values = (Object[]) valuesEnum.invoke(null);
            // Retrieve Enum value with ordinal value
            T result = (T) values[value];
            return result;

        }
        catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
        {
            throw new ClientException("Cannot convert returned OData Value " + value + " to enum " + returnType.getName(), e);
        }
    }

    /**
     * 
     * @param oDataType  the oData type
     * @param builder the query builder
     * @param returnType the return type
     * @param functionName the function name
     * @return the operation request
     */
    protected <T> OperationRequest getCollectionOperationRequest(ODataType oDataType, QueryBuilder.Builder builder,
            Class<T> returnType, String functionName) {
        // These request getters pass a null HTTP method and mark the request as non-streaming.
        return getCollectionOperationRequest(oDataType, builder, returnType, functionName, (ODataHttpMethod) null);
    }


    /**
     * 
     * @param oDataType  the oData type
     * @param builder the query builder
     * @param returnType the return type
     * @param functionName the function name
     * @param httpMethod the http method
     * @return the operation request
     */
    protected <T> OperationRequest getCollectionOperationRequest(ODataType oDataType, QueryBuilder.Builder builder,
                                                                 Class<T> returnType, String functionName, ODataHttpMethod httpMethod) {

        RequestBuilder requestBuilder = generateRequestBuilder(oDataType, builder, returnType);

        return requestBuilder.getOperationRequest(consumerFactory, functionName, false, httpMethod);

    }

    /**
     * 
     * @param oDataType  the oData type
     * @param builder the query builder
     * @param returnType the return type
     * @param functionName the function name
     * @return the operation request
     */
    protected <T> OperationRequest getOperationRequest(ODataType oDataType, QueryBuilder.Builder builder, Class<T> returnType, String functionName) {
        return getOperationRequest(oDataType, builder, returnType, functionName, (ODataHttpMethod) null);
    }


    /**
     * 
     * @param oDataType  the oData type
     * @param builder the query builder
     * @param returnType the return type
     * @param functionName the function name
     * @param httpMethod the http method
     * @return the operation request
     */
    protected <T> OperationRequest getOperationRequest(ODataType oDataType, QueryBuilder.Builder builder, Class<T> returnType, String functionName, ODataHttpMethod httpMethod) {
        RequestBuilder requestBuilder = generateRequestBuilder(oDataType, builder, returnType);
        return requestBuilder.getOperationRequest(consumerFactory, functionName, false, httpMethod);
    }


    /**
     * Gets the operation request to be perform via HTTP Connection
     * 
     * @param oDataType the oData type
     * @param builder the query builder
     * @param returnType the return type
     * @param functionName the function name
     * @param httpMethod the http method
     * @param isStream whether the operation returns a stream
     * @return the operation request
     */
    protected <T> OperationRequest getOperationRequest(ODataType oDataType, QueryBuilder.Builder builder, Class<T> returnType, String functionName, ODataHttpMethod httpMethod, boolean isStream) {
        RequestBuilder requestBuilder = generateRequestBuilder(oDataType, builder, returnType);
        return requestBuilder.getOperationRequest(consumerFactory, functionName, isStream, httpMethod);
    }


    /**
     * 
     * @param request  the request object
     * @param builder the query builder
     * @param operationName the operation name
     * @return the operation media request
     */
    protected OperationMediaRequest<MediaStreamWrapper> getOperationMediaRequest(ODataType request, QueryBuilder.Builder builder, String operationName) {
        RequestBuilder requestBuilder = generateRequestBuilder(request, builder, InputStream.class);
        return requestBuilder.getOperationMediaRequest(consumerFactory, operationName);

    }

    /**
     * Clearing thread local for client context feature.
     */
    private void clearThreadLocals(){
        consumerFactory.clearThreadLocals();
    }

    /**
     * Handle singular outbound entity.
     * @param entity the entity
     * @param httpMethod the http method
     */
    private void handleOutboundEntity(ODataType entity, ODataHttpMethod httpMethod) {
        // The single request object is wrapped in a one-element list so subclasses only implement
        // the list form. A null request gives a list holding null.
        handleOutboundEntity(Arrays.asList(entity), httpMethod);
    }

    /**
     * Handle singular inbound entities.
     * @param entities the entities
     */
    private void handleInboundEntities(List entities) {
        handleInboundEntity(entities);
    }

    /**
     * Start timer.
     * @param taskName the task name
     */
    private void startTimer(String taskName) {
        // The timer helpers only delegate to the overridable watch hooks when measurement is
        // enabled. The hooks do nothing by default.
        if (isClientMeasurement) {
            startWatch(taskName);
        }
    }

    /**
     * Stop timer.
     */
    private void stopTimer() {
        if (isClientMeasurement) {
            stopWatch();
        }
    }

    /**
     * Init timer.
     * @param timer timer
     */
    private void initTimer(OsaTimer timer) {
        if (isClientMeasurement) {
            initWatch(timer);
        }
    }

    /**
     * Print timer results.
     */
    private void printTimerResults() {
        if (isClientMeasurement) {
            printWatchResults();
        }
    }

    /**
     * Get log.
     */
    protected abstract org.slf4j.Logger getLog();

    /**
     * Sets the extra headers.
     *
     * @param builder the builder
     * @param returnTypeName the return type name
     */
    protected abstract void setExtraHeaders(QueryBuilder.Builder builder, String returnTypeName);

    /**
     * Start timer.
     * @param taskName the task name
     */
    protected void startWatch(String taskName) {
    };

    /**
     * Stop timer.
     */
    protected void stopWatch() {
    };

    /**
     * Init Timer.
     * @param timer the timer
     */
    protected void initWatch(OsaTimer timer) {
    };

    /**
     * Print watch results.
     */
    protected void printWatchResults() {
    };

    /**
     * Copy tasks.
     */
    protected void copyTasks() {
    };

}
