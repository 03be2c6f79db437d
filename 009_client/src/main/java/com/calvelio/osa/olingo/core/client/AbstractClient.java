/*
 * Wraps the Olingo client so that every request uses this project's binder, JSON serializer and
 * deserializer, all configured from one ODataConfiguration and a prebuilt Edm. The constructor
 * reads the timeout, compression, validation and continue-on-error settings from the domain
 * configuration once and builds a single HttpClient that the instance keeps. Per-call context is
 * kept in ThreadLocals. Callers set the request and response type names and a message id on their
 * thread before a call, and getDeserializer reads those values on that same thread. clean removes
 * the calling thread's values, and subclasses supply the EdmProvider and the exception factory.
 */
package com.calvelio.osa.olingo.core.client;

import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.client.ApacheHttpClient;
import com.calvelio.osa.odata.commons.core.config.ODataConfiguration;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;
import com.calvelio.osa.olingo.core.client.serialization.ClientDeserializerImpl;
import com.calvelio.osa.olingo.core.client.serialization.ODataBinderImpl;
import com.calvelio.osa.olingo.core.client.serialization.ODataJsonSerializer;
import com.calvelio.osa.olingo.core.client.utils.LogInterceptorWrapper;
import com.calvelio.osa.olingo.core.config.EdmProvider;

import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.http.client.HttpClient;
import org.apache.olingo.client.api.serialization.ClientODataDeserializer;
import org.apache.olingo.client.api.serialization.ODataBinder;
import org.apache.olingo.client.api.serialization.ODataSerializer;
import org.apache.olingo.client.core.ODataClientImpl;
import org.apache.olingo.client.core.serialization.AtomSerializer;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.format.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClient extends ODataClientImpl implements ApacheHttpClient {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractClient.class);

    protected final DomainConfiguration domainConfiguration;

    private final ODataConfiguration odataConfiguration;
    /**
     * One binder instance is bound to this client when the field is initialised, and every
     * getBinder call returns it.
     */
    private final ODataBinder binder = new ODataBinderImpl(this);
    /**
     * The value last set by any thread. The client itself reads the calling thread's value and
     * falls back to this one only on a thread that never set it.
     */
    protected String requestTypeFQName;
    /**
     * This is the calling thread's own request type name, which currentRequestTypeFQName reads
     * first so that threads running at the same time keep their own values.
     */
    private final ThreadLocal<String> threadRequestTypeFQName = new ThreadLocal<>();
    /**
     * Unlike the request name, this value has no shared fallback, so a thread that never set it
     * reads null.
     */
    protected ThreadLocal<String> responseTypeFQName = new ThreadLocal<>();
    private ThreadLocal<String> messageId = new ThreadLocal<>();
    private final ODataFormat format;
    protected LogInterceptorWrapper logInterceptorWrapper;

    /**
     * Both flags are read once in the constructor and default to false. Each serializer or
     * deserializer built later receives the matching flag.
     */
    private final boolean validateRequest;
    private final boolean validateResponse;
    private boolean isCompress;
    private Integer threshold;
    private int soTimeoutMilliseconds;

    private final HttpClient httpClient;
    private Edm edm;

    /**
     * Constructor of the OData Client wrapper
     *
     * @param format              The format of the object that the ODataService/OSA will use.
     * @param odataConfiguration  OSA/OData object that contains all environment properties and the configuration of the service call.
     * @param edm                 OSA/OData object that contains an initialized EDMX (Entity Data Model of the OData service).
     */
    protected AbstractClient(ODataFormat format, ODataConfiguration odataConfiguration, Edm edm) {
        this.odataConfiguration = odataConfiguration;
        domainConfiguration = odataConfiguration.getDomainConfiguration();
        this.format = format;
        // The timeout, the compression flag and the threshold are derived once here and are only
        // exposed through getters in this class.
        this.soTimeoutMilliseconds = setSoTimeout(null, domainConfiguration);
        this.isCompress = getCompress(domainConfiguration);
        this.threshold = getCompressThreshold(domainConfiguration);
        // A single HttpClient is built for each client instance and is returned by every
        // getHttpClient call.
        this.httpClient = getHttpClientBuilder(domainConfiguration).build();
        this.edm = edm;
        this.validateRequest = this.domainConfiguration.getConfigurationPropertyAsBoolean("validation.request.enabled", false);
        this.validateResponse = this.domainConfiguration.getConfigurationPropertyAsBoolean("validation.response.enabled", false);
        // Both calls read domainConfiguration, so they must come after it is assigned above.
        initLogInterceptorWrapper();
        setPreferContinueOnError();
    }

    public ClientODataDeserializer getDeserializer(ContentType contentType) {
        // A new deserializer is built on every call and captures the calling thread's request and
        // response type names at that moment, so those names must be set on this thread before the
        // response is parsed.
        return new ClientDeserializerImpl(false, contentType, edm, currentRequestTypeFQName(), this.responseTypeFQName.get(), validateResponse);
    }

    @Override
    public ODataSerializer getSerializer(ContentType contentType) {
        // Any content type that is not compatible with Atom service, Atom XML or plain XML (for
        // example application/json) gets the JSON serializer along with the request validation
        // flag. Those three XML kinds get Olingo's AtomSerializer, which is not passed the flag.
        if (!contentType.isCompatible(ContentType.APPLICATION_ATOM_SVC) && !contentType.isCompatible(ContentType.APPLICATION_ATOM_XML) &&
                !contentType.isCompatible(ContentType.APPLICATION_XML)) {
            return new ODataJsonSerializer(false, contentType, edm, validateRequest);
        } else {
            return new AtomSerializer();
        }
    }

    @Override
    public ODataBinder getBinder() {
        return binder;
    }

    public ODataFormat getFormat() {
        return format;
    }

    public ODataConfiguration getOdataConfiguration() {
        return odataConfiguration;
    }

    public void setMessageId(String messageId) {
        this.messageId.set(messageId);
    }

    public String getMessageId() {
        return this.messageId.get();
    }

    /**
     * Get the HttpClient that is used by the wrapper to call the OData service.
     *
     * @return HttpClient instance
     */
    public HttpClient getHttpClient() {
        return httpClient;
    }

    public String getRequestTypeFQName() {
        return currentRequestTypeFQName();
    }

    private String currentRequestTypeFQName() {
        String fqn = threadRequestTypeFQName.get();
        // Names resolve in this order: the calling thread's value, then the last value set by any
        // thread, then null.
        return fqn != null ? fqn : requestTypeFQName;
    }

    /**
     * Set the FQName of the request.
     *
     * @param requestTypeFqn The FQName of the request OSA object.
     */
    public void setRequestTypeFQName(String requestTypeFqn) {
        // Writing the shared field as well means that threads which never set a name inherit this
        // one through the fallback.
        requestTypeFQName = requestTypeFqn;
        threadRequestTypeFQName.set(requestTypeFqn);
    }

    public String getResponseTypeFQName() {
        return this.responseTypeFQName.get();
    }

    /**
     * Set the FQName of the response for the current thread.
     *
     * @param responseTypeFqn The FQName of the response OSA object.
     */
    public void setResponseTypeFQName(String responseTypeFqn) {
        responseTypeFQName.set(responseTypeFqn);
    }

    public abstract EdmProvider getEdmProvider();

    public LogInterceptorWrapper getLogInterceptorWrapper() {
        return this.logInterceptorWrapper;
    }

    /**
     * The logging interceptor class is loaded by name through the context class loader. An
     * instance is created only when that class's logger has debug or info enabled. Otherwise the
     * wrapper holds the class with a null instance and logging off. Any exception raised before
     * the wrapper is assigned, such as the class being absent, leaves the field null and is logged
     * at debug level only.
     */
    protected void initLogInterceptorWrapper() {
        boolean isLogEnabled = false;
        try {
            String clazzName = "com.calvelio.osa.commons.interceptors.client.OsaLoggingInterceptor";
            Class<?> osaLoggingInterceptorClazz = Thread.currentThread().getContextClassLoader().loadClass(clazzName);
            Logger logger = LoggerFactory.getLogger(osaLoggingInterceptorClazz);
            Object osaLoggingInterceptor = null;
            if (logger != null && (logger.isDebugEnabled() || logger.isInfoEnabled())) {
                // The constructor takes three sets in this order: headers to include, headers to
                // exclude, and properties to exclude.
                osaLoggingInterceptor = osaLoggingInterceptorClazz.getDeclaredConstructor(Set.class, Set.class, Set.class)
                        .newInstance(getPropertyAsSet("logging.include.headers"),
                                getPropertyAsSet("logging.exclude.headers"), getPropertyAsSet("logging.exclude.properties"));
                isLogEnabled = true;
            }
            this.logInterceptorWrapper = new LogInterceptorWrapper(osaLoggingInterceptorClazz, osaLoggingInterceptor, isLogEnabled);
            LOG.debug("Interceptor is loaded:  {}", clazzName);

        } catch (Exception e) {
            LOG.debug("Interceptor is not loaded: com.calvelio.osa.commons.interceptors.client.OsaLoggingInterceptor. " +
                            "Include osa-odata-mediation module in the application's classpath if external interceptors are required.");
        }

    }

    private void setPreferContinueOnError() {
        boolean continueOnError = this.domainConfiguration
                .getConfigurationPropertyAsBoolean("odata.prefer.continue-on-error", false);
        // Only a true value changes Olingo's configuration. False leaves the existing
        // continue-on-error setting untouched.
        if (continueOnError) {
            getConfiguration().setContinueOnError(true);
        }
    }

    private Set<String> getPropertyAsSet(String name) {
        String[] values = new String[0];
        String value = this.domainConfiguration.getEffectiveProperties().getProperty(name);
        if (!value.isEmpty()) {
            // The split trims whitespace around each comma, so "a, b ,c" gives {a, b, c}. Spaces
            // at the very start or end of the value are kept.
            values = value.split("\\s*,\\s*");
        }
        // Set.of throws on repeated entries such as "a,a". When called from
        // initLogInterceptorWrapper, that exception ends up in its catch.
        return Set.of(values);
    }

    public boolean isCompress() {
        return isCompress;
    }

    public Integer getThreshold() {
        return threshold;
    }
    
    public int getSoTimeoutMillis() {
        return soTimeoutMilliseconds;
    }

    @PreDestroy
    public void clean() {
        // Only the calling thread's values are removed. The shared requestTypeFQName field keeps
        // its last value, so later threads still fall back to it.
        this.messageId.remove();
        this.responseTypeFQName.remove();
        this.threadRequestTypeFQName.remove();
    }

    public abstract AbstractException createException(String code, String message, Object details, String entityName);
}
