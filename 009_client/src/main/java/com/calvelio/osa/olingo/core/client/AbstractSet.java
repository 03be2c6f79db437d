/*
 * Base for OData service-set callers that turns a configured Olingo client's HTTP results into
 * domain results and domain exceptions. Subclasses supply logging, per-entity hooks, header
 * handling and exception construction, and this class wires them together. checkResponse raises
 * Olingo's error for a status of 400 and above. postProcessResponse feeds the response headers to
 * fillFromHeaders, runs afterServiceCall and then clears the factory's thread-local state.
 * handleException maps any caught failure to an exception built by createException or to
 * OsaRuntimeException. The ConsumerFactory is the shared state: it supplies the client used to
 * read restored faults and owns the thread locals that get cleared.
 */
package com.calvelio.osa.olingo.core.client;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.IOUtils;
import com.calvelio.osa.odata.commons.core.AbstractMeasurement;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;
import com.calvelio.osa.olingo.core.client.utils.ClientEdmxUtil;
import com.calvelio.osa.olingo.core.client.utils.ODataClientConverter;
import com.calvelio.osa.olingo.core.config.ODataOlingoConfiguration;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.response.ODataResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.http.HttpClientException;
import org.apache.olingo.client.api.serialization.ODataDeserializerException;
import org.apache.olingo.client.core.communication.header.ODataErrorResponseChecker;
import org.apache.olingo.commons.api.ex.ODataError;
import org.apache.olingo.commons.api.ex.ODataRuntimeException;
import org.apache.olingo.commons.api.format.ContentType;
import org.slf4j.Logger;

public abstract class AbstractSet extends AbstractMeasurement {

    /**
     * Source of the per-thread Consumer; handleException takes its client from here, and
     * clearThreadLocals delegates to it.
     */
    protected final ConsumerFactory consumerFactory;

    protected final ODataClientConverter oDataConverter;

    /**
     * True only when the property odata.client.context.clear is "true" in any letter case, because
     * Boolean.parseBoolean yields false for a missing or other value.
     */
    protected Boolean isClearClientContext;
    protected ODataOlingoConfiguration configuration;

    protected abstract Logger getLog();

    protected abstract void afterServiceCall();

    protected abstract void handleInboundEntity(List<? extends ODataType> oDataEntityList);
    protected abstract void handleOutboundEntity(List<? extends ODataType> oDataEntityList, ODataHttpMethod method);
    protected abstract void fillFromHeaders(Map<String, String> headers);

    /**
     * Creates specific exception for DAO
     */
    protected abstract AbstractException createException(String errorCode, String errorMessage, Object arg, String elapsedTime);

    protected AbstractSet(ConsumerFactory oDataConsumerFactory, ODataOlingoConfiguration configuration) {
        // Measurement is switched on only when odata.client.measurement.enabled parses as true; a
        // missing property gives false.
        super(Boolean.parseBoolean(configuration.getDomainConfiguration().getConfigurationProperty("odata.client.measurement.enabled")));
        // The configured converter must be an ODataClientConverter, or this cast throws
        // ClassCastException during construction.
        this.oDataConverter = (ODataClientConverter) configuration.getOdataConverter();
        this.consumerFactory = oDataConsumerFactory;
        this.configuration = configuration;
        this.isClearClientContext = Boolean.parseBoolean(configuration.getDomainConfiguration().getConfigurationProperty("odata.client.context.clear"));
    }

    protected void clearThreadLocals() {
        consumerFactory.clearThreadLocals();
    }

    /**
     * Set external service entity specificity
     */
    protected void handleOutboundEntity(ODataType oDataEntity, ODataHttpMethod method) {
        // Arrays.asList gives a fixed-size list with one element, so the list overload must not
        // add elements to it or remove elements from it.
        List<ODataType> oDataEntityList = Arrays.asList(oDataEntity);
        handleOutboundEntity(oDataEntityList, method);
    }

    /**
     * Fill external service entity specificity
     */
    protected void handleInboundEntity(ODataType oDataEntity) {
        List<ODataType> oDataEntityList = Arrays.asList(oDataEntity);
        handleInboundEntity(oDataEntityList);
    }

    protected void checkResponse(ODataClient odataClient, HttpResponse response, String accept) {
        // Only statuses of 400 and above are inspected; 2xx and 3xx responses pass without their
        // body being read.
        if (response.getStatusLine().getStatusCode() >= 400) {
            // We need to check for error and eventually generate the Olingo handled exception
            try {
                // When the response has no entity, a null stream is passed, so getContent is
                // called only when an entity exists.
                ODataRuntimeException httpError = ODataErrorResponseChecker.checkResponse(odataClient, response.getStatusLine(), response.getEntity() == null ? null : response.getEntity().getContent(), accept);
                // The checker may return null, and in that case this method returns normally even
                // for an error status.
                if (httpError != null) {
                    throw httpError;
                }
            } catch (IOException e) {
                throw new ODataRuntimeException("Received '"
                        + response.getStatusLine() + "' but could not extract error body", e);
            }
        }
    }
    protected void postProcessResponse(ODataResponse response) {
        // The hooks run before clearThreadLocals, so they still see the factory's thread-local
        // state; the order is fill headers, then afterServiceCall, then clear.
        fillFromHeaders(headersToMap(response));
        afterServiceCall();
        clearThreadLocals();
    }

    /**
     * Never returns normally: every branch throws either a subclass exception from createException
     * or an OsaRuntimeException.
     */
    protected void handleException(Exception e) {
        Exception exception = e;
        // Unwrap the cause of an HttpClientException wrapping an ExecutionException
        if (e instanceof HttpClientException && e.getCause() instanceof ExecutionException) {
            // The ExecutionException's own cause replaces the outer exception, so a wrapped
            // ODataClientErrorException still reaches the mapping below.
            exception = (Exception) ((ExecutionException) e.getCause()).getCause();
        }
        // We need to recreate the context based on caught exception
        if (exception instanceof ODataClientErrorException) {
            ODataError error = ((ODataClientErrorException) exception).getODataError();
            Map<String, String> details = error.getInnerError();

            // The inner error entries decide the branch. An @osa.fault entry restores a serialized
            // fault entity. Other entries, such as the single Fault entry that
            // ErrorResponseChecker adds for server errors, give a code equal to the HTTP status,
            // for example "500". With no entries, the OData error's own code is used.
            if(details != null && !details.isEmpty()) {
                try {
                    String restoredException = details.get("@osa.fault");
                    if (restoredException != null) {
                        AbstractClient client = consumerFactory.getConsumer().getClient();
                        // Sets the expected type to common.AbstractFault on the consumer's client
                        // before the fault JSON is parsed in the next step.
                        client.setResponseTypeFQName("common.AbstractFault");
                        // Read entity from details
                        ClientEntity entity = client.getReader().readEntity(IOUtils.toInputStream(restoredException), ContentType.JSON);
                        // Create the central entity to be handed to generated code as return
                        ODataType jType = oDataConverter.fromOClientEntity(entity, ClientEdmxUtil.getEntityEdmFQN(null, entity, null), client.getFormat());
                        // Recreate the exception to be thrown
                        throw createException(error.getCode(), error.getMessage(), jType, null);
                    } else {
                        throw createException(String.valueOf(((ODataClientErrorException) exception).getStatusLine().getStatusCode()), error.getMessage(), null, null);
                    }
                } catch (ODataDeserializerException ode) {
                    // A stored fault that cannot be deserialized surfaces as an
                    // OsaRuntimeException instead of a domain exception.
                    throw new OsaRuntimeException(ode);
                }
            } else {
                // we get error code from OData error if it exist
                throw createException(error.getCode(), error.getMessage(), null, null);
            }
        } else if (exception instanceof OsaRuntimeException) {
            // Domain runtime exceptions are rethrown unchanged; anything else is wrapped in
            // OsaRuntimeException.
            throw (OsaRuntimeException) exception;
        } else {
            throw new OsaRuntimeException(exception);
        }
    }

    /**
     * Joins each header's values with a comma and no space: the values "a" and "b" become "a,b". A
     * header with null values maps to the empty string, and a null response gives an empty map.
     */
    protected Map<String, String> headersToMap(ODataResponse response) {
        Map<String, String> headers = new HashMap<>();
        if (response != null) {
            for (String name : response.getHeaderNames()) {
                Collection<String> values = response.getHeader(name);
                StringBuilder value = new StringBuilder();
                if (values != null) {
                    Iterator<String> it = values.iterator();
                    while (it.hasNext()) {
                        String v = it.next();
                        value.append(v);
                        if (it.hasNext()) {
                            value.append(",");
                        }
                    }
                }
                headers.put(name, value.toString());
            }
        }
        return headers;
    }

}
