/*
 * Invokes OData functions and actions for operation sets. The request object is converted to an
 * Olingo entity, its top-level properties are packed into a single complex parameter named
 * "request", and the invoke request is executed through the consumer's client. Three paths exist:
 * a single result, a collection and a raw media stream. Each follows the same order: start timing,
 * run the outbound hook, build and execute the request, convert the body, then stop timing,
 * post-process the response and run the inbound hook. Exceptions go to handleException, and if
 * that returns, the method returns whatever was built up to that point.
 */
package com.calvelio.osa.olingo.core.client;

import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaStreamContext;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.client.request.OperationMediaRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;
import com.calvelio.osa.olingo.core.client.request.RequestBuilder;
import com.calvelio.osa.olingo.core.client.utils.ClientEdmxUtil;
import com.calvelio.osa.olingo.core.config.ODataOlingoConfiguration;
import com.calvelio.osa.olingo.core.utils.InternalUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.olingo.client.api.communication.request.ODataBasicRequest;
import org.apache.olingo.client.api.communication.response.ODataInvokeResponse;
import org.apache.olingo.client.api.domain.ClientCollectionValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEnumValue;
import org.apache.olingo.client.api.domain.ClientInvokeResult;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValuable;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.client.core.communication.request.invoke.ODataInvokeRequestImpl;
import org.apache.olingo.client.core.domain.ClientComplexValueImpl;
import org.apache.olingo.commons.api.format.ContentType;

public abstract class AbstractOperationSetImpl extends AbstractSet {
    protected AbstractOperationSetImpl(ConsumerFactory consumerFactory, ODataOlingoConfiguration configuration) {
        super(consumerFactory, configuration);
    }

    /**
     * This path builds the request with isCollection set to true. If execution fails or the
     * response is null, the returned EntityCollection has no entities, next link or count set by
     * this method.
     */
    protected <T> EntityCollection<T> executeCollectionOperation(ODataType request, QueryBuilder.Builder builder, Class<?> returnType, String operationName,
                                                                 ODataHttpMethod httpMethod, boolean isFunction) {
        initTimer(new OsaTimer("Client execute collection operation: " + operationName, getLog()));
        handleOutboundEntity(request, httpMethod);
        ODataInvokeResponse<ClientInvokeResult> response = null;
        List<T> result = null;
        EntityCollection<T> entityCollection = new EntityCollection<>();
        try {
            startMainTask("OSA SERVICE CALL");
            OperationRequest operationRequest = getOperationRequest(request, builder, returnType, operationName, httpMethod, true, isFunction);
            response = (ODataInvokeResponse<ClientInvokeResult>) ((ODataBasicRequest<?>) operationRequest.getWrappedRequest()).execute();
            // The service call is timed on its own before the conversion starts a second timer.
            stopTimer();

            startTimer("Client convert OData object to OSA object");
            if (response != null) {
                ClientInvokeResult clientInvokeResult = response.getBody();
                // The body kind is chosen by runtime class. A ClientProperty means a collection of
                // primitive or enum values, and any other body is cast to ClientEntitySet.
                boolean isInvoke = ClientProperty.class.isAssignableFrom(clientInvokeResult.getClass());
                result = convertCollection(clientInvokeResult, returnType, isInvoke);
                // Paging information is only available on entity set results
                if (!isInvoke) {
                    if (((ClientEntitySet) clientInvokeResult).getNext() != null)
                        entityCollection.setNext(((ClientEntitySet) clientInvokeResult).getNext());
                    if (((ClientEntitySet) clientInvokeResult).getCount() != null)
                        entityCollection.setCount(((ClientEntitySet) clientInvokeResult).getCount());
                }
                entityCollection.setEntities(result);
            }

        } catch (Exception e) {
            handleException(e);
        } finally {
            stopTimer();
            printTimerResults();
            // This receives null when the call failed before any response existed.
            postProcessResponse(response);
            // This runs even after a failure, in which case result is still null and the inbound
            // hook receives null.
            handleInboundEntity((List) result);
        }
        return entityCollection;
    }

    /**
     * For property results, each collection item is converted by convertPrimitiveResponse with
     * returnType as the element type. For entity sets, the type name is resolved per item from
     * returnType together with the entity itself, whereas executeOperation passes null in place of
     * the entity.
     */
    private <T> List<T> convertCollection(ClientInvokeResult clientInvokeResult, Class<?> returnType, boolean isInvoke) throws Exception {
        List<T> result = new ArrayList<>();
        ClientCollectionValue<ClientValue> clientCollectionValue = null;
        ODataFormat oDataFormat = consumerFactory.getConsumer().getClient().getFormat();
        if (isInvoke) {
            clientCollectionValue = ((ClientProperty) clientInvokeResult).getValue().asCollection();
            Iterator<ClientValue> iterator = clientCollectionValue.iterator();
            while (iterator.hasNext()) {
                ClientValue clientValue = iterator.next();
                result.add(convertPrimitiveResponse(clientValue, (Class<T>) returnType, oDataFormat));
            }
        } else {

            List<ClientEntity> clientEntityCollection = ((ClientEntitySet) clientInvokeResult).getEntities();
            for (ClientEntity clientEntity : clientEntityCollection) {
                result.add((T) oDataConverter.fromOClientEntity(clientEntity,
                        ClientEdmxUtil.getEntityEdmFQN(returnType, clientEntity, null), oDataFormat));
            }
        }
        return result;
    }

    /**
     * This is the single-result variant, built with isCollection set to false. When returnType is
     * null (the "void" case) or the body is null, nothing is converted, null is returned, and on
     * success the inbound hook does not run. A body that is neither an entity nor a property also
     * leaves the result null.
     */
    protected <T> T executeOperation(ODataType request, QueryBuilder.Builder builder, Class<T> returnType,
                                     String operationName, ODataHttpMethod httpMethod, boolean isFunction) {

        initTimer(new OsaTimer("Client execute operation: " + operationName, getLog()));
        handleOutboundEntity(request, httpMethod);

        ODataInvokeResponse<ClientInvokeResult> response = null;
        T result = null;
        try {
            startMainTask("OSA SERVICE CALL");
            OperationRequest operationRequest = getOperationRequest(request, builder, returnType, operationName, httpMethod, false, isFunction);
            response = (ODataInvokeResponse<ClientInvokeResult>) ((ODataBasicRequest<?>) operationRequest.getWrappedRequest()).execute();
            stopTimer();

            startTimer("Client convert OData object to OSA object");
            if (returnType != null && response != null) {
                ClientInvokeResult responseBody = response.getBody();

                if (responseBody != null) {
                    ODataFormat oDataFormat = consumerFactory.getConsumer().getClient().getFormat();

                    if (ClientEntity.class.isAssignableFrom(responseBody.getClass())) {
                        String originFQN = ClientEdmxUtil.getEntityEdmFQN(returnType, null, null);
                        // The entity's type name is resolved from returnType alone. The converted
                        // object is then passed to the inbound hook.
                        result = (T) oDataConverter.fromOClientEntity((ClientEntity) response.getBody(), originFQN, oDataFormat);
                        handleInboundEntity((ODataType) result);
                    } else if (ClientProperty.class.isAssignableFrom(responseBody.getClass())) {
                        ClientValue clientValue = ((ClientValuable) responseBody).getValue();
                        result = convertPrimitiveResponse(clientValue, returnType, oDataFormat);
                        // A primitive result carries no entities, so the inbound hook gets an
                        // empty list.
                        handleInboundEntity(new ArrayList<ODataType>());
                    }
                }
            }

        } catch (Exception e) {
            handleException(e);
            // This is reached only if handleException returns, and then the inbound hook still
            // runs with an empty list.
            handleInboundEntity(new ArrayList<ODataType>());
        } finally {
            stopTimer();
            printTimerResults();
            postProcessResponse(response);

        }
        return result;
    }

    /**
     * Enum values keep the Java class name of returnType as their type name. Every other value
     * first has its class name mapped through InternalUtils.getEdmFQName, and ClientEdmxUtil then
     * converts it.
     */
    private <T> T convertPrimitiveResponse(ClientValue clientValue, Class<T> returnType, ODataFormat oDataFormat) throws Exception {
        String fqName = null;
        if (clientValue instanceof ClientEnumValue) {
            fqName = returnType.getName();
        } else {
            fqName = InternalUtils.getEdmFQName(returnType.getName());
        }
        return ClientEdmxUtil.convertOperationSimpleValue(clientValue, fqName, this.oDataConverter);
    }

    private RequestBuilder generateRequestBuilder(ODataType oDataType, QueryBuilder.Builder builder, Class<?> returnType) {
        QueryBuilder.Builder qBuilder = builder;
        // With no builder supplied, a fresh OData V4 query builder is used.
        if (qBuilder == null) {
            qBuilder = new QueryBuilder.Builder(ODataVersion.V4);
        }
        if (returnType == null) {
            // With no return type, setExtraHeaders receives the literal "void" instead of a class
            // name.
            setExtraHeaders(qBuilder, "void");
        } else {
            setExtraHeaders(qBuilder, returnType.getName());
        }
        // The whole request object becomes one complex value typed with the entity's full name,
        // holding every top-level property. It is added as the only parameter, "request".
        ClientEntity clientEntity = this.oDataConverter.toOClientEntity(oDataType, null, null, false);
        ClientComplexValueImpl impl = new ClientComplexValueImpl(clientEntity.getTypeName().getFullQualifiedNameAsString());
        for (ClientProperty clientProperty : clientEntity.getProperties()) {
            impl.add(clientProperty);
        }
        // Extra headers are set on the builder before build() is called here, so they are in place
        // when the query is built.
        RequestBuilder requestBuilder = new RequestBuilder(qBuilder.build());
        requestBuilder.addParameter("request", impl);
        return requestBuilder;
    }

    /**
     * This path returns the raw response stream instead of parsing it. The outbound hook is given
     * POST whatever httpMethod is. The stream is not read here. The wrapper also carries the
     * response's content type and ETag, which stay unset when no response is received.
     */
    @SuppressWarnings("unchecked")
    protected <T extends ClientInvokeResult> MediaStreamWrapper executeStreamOperation(ODataType oDataType,
                                                                                       QueryBuilder.Builder builder, Class<InputStream> returnType, String operationName,
                                                                                       ODataHttpMethod httpMethod, boolean isFunction) {

        initTimer(new OsaTimer("Client execute operation: " + operationName, getLog()));
        handleOutboundEntity(oDataType, ODataHttpMethod.POST);

        InputStream result = null;
        MediaStreamContext mediaStreamContext = new MediaStreamContext();
        ODataInvokeResponse<T> response = null;
        RequestBuilder requestBuilder = generateRequestBuilder(oDataType, builder, returnType);
        try {
            startMainTask("OSA SERVICE CALL");
            // The type name passed on is the mapper's origin name for the request object's class.
            String responseType = this.oDataConverter.getODataTypeMapper().getOriginTypeName(oDataType.getClass().getName());
            // isFunction is passed through, and isCollection is fixed at false.
            ODataInvokeRequestImpl<T> request =
                    (ODataInvokeRequestImpl<T>) requestBuilder
                            .getOperationRequest(consumerFactory, responseType, operationName, httpMethod, returnType, isFunction, false)
                            .getWrappedRequest();

            String mediaType = requestBuilder.getQueryBuilder().getMediaType();
            // Accept falls back to application/octet-stream unless the query builder names a media
            // type.
            request.setAccept((mediaType == null) ? ContentType.APPLICATION_OCTET_STREAM.toString() : mediaType);
            response = request.execute();
            if (response != null) {
                result = (InputStream) response.getRawResponse();
                mediaStreamContext.setMediaType(response.getContentType());
                mediaStreamContext.setMediaEntityTag(response.getETag());
            }
        } catch (Exception e) {
            handleException(e);
        } finally {
            stopTimer();
            printTimerResults();
            postProcessResponse(response);
            handleInboundEntity(new ArrayList<ODataType>());
        }
        return new MediaStreamWrapper(result, mediaStreamContext);
    }

    protected abstract void setExtraHeaders(QueryBuilder.Builder qBuilder, String name);

    /**
     * This differs from getFunctionRequest only in fixing isFunction to false. Both build the same
     * "request" parameter from the ODataType argument.
     */
    protected OperationRequest getActionRequest(ODataType response, QueryBuilder.Builder builder, Class<?> returnType, String functionName,
                                                ODataHttpMethod httpMethod, boolean isCollection) {
        RequestBuilder requestBuilder = generateRequestBuilder(response, builder, returnType);
        String responseType = this.oDataConverter.getODataTypeMapper().getOriginTypeName(response.getClass().getName());
        return requestBuilder.getOperationRequest(consumerFactory, responseType, functionName, httpMethod, returnType, false, isCollection);
    }

    protected OperationRequest getFunctionRequest(ODataType response, QueryBuilder.Builder builder, Class<?> returnType, String operationName,
                                                  ODataHttpMethod httpMethod, boolean isCollection) {
        RequestBuilder requestBuilder = generateRequestBuilder(response, builder, returnType);
        String responseType = this.oDataConverter.getODataTypeMapper().getOriginTypeName(response.getClass().getName());
        return requestBuilder.getOperationRequest(consumerFactory, responseType, operationName, httpMethod, returnType, true, isCollection);
    }

    /**
     * The general form takes isFunction as a parameter. executeOperation and
     * executeCollectionOperation use it with isCollection set to false and true respectively.
     */
    protected OperationRequest getOperationRequest(ODataType request, QueryBuilder.Builder builder, Class<?> returnType, String operationName,
                                                   ODataHttpMethod httpMethod, boolean isCollection, boolean isFunction) {
        RequestBuilder requestBuilder = generateRequestBuilder(request, builder, returnType);
        String responseType = this.oDataConverter.getODataTypeMapper().getOriginTypeName(request.getClass().getName());
        return requestBuilder.getOperationRequest(consumerFactory, responseType, operationName, httpMethod, returnType, isFunction, isCollection);
    }

    protected OperationMediaRequest<MediaStreamWrapper> getOperationMediaRequest(ODataType request, QueryBuilder.Builder builder, String operationName) {
        // The return type is always InputStream here, so setExtraHeaders receives
        // "java.io.InputStream".
        RequestBuilder requestBuilder = generateRequestBuilder(request, builder, InputStream.class);
        return requestBuilder.getOperationMediaRequest(consumerFactory, operationName);
    }
}
