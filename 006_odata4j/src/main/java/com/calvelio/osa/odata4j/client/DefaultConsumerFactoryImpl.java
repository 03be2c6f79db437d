/*
 * Hands out one lazily built Consumer for calls to an OData service and prepares it again before
 * every return. Each getConsumer overload funnels into buildConsumer. It fills the client
 * context's request info, optionally adding a token from the auth provider and merging or patching
 * data from a proxy context. It then stamps headers through the RequestFiller and overwrites the
 * headers and format type on the consumer's client. The consumer, the request info filler and the
 * format are instance state shared by every caller, so headers set for one call stay on the client
 * until the next call replaces them.
 */
package com.calvelio.osa.odata4j.client;

import com.calvelio.osa.common.odata.api.message.RequestInfo;
import com.calvelio.osa.commons.binding.OsaEndPoint;
import com.calvelio.osa.commons.config.Bindings;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.commons.security.SecurityTokenFactory;
import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.odata.commons.api.client.ODataClient;
import com.calvelio.osa.odata.commons.api.config.DefaultRequestInfoFiller;
import com.calvelio.osa.odata.commons.api.config.ODataRequestInfoFiller;
import com.calvelio.osa.odata.commons.api.config.RequestFiller;
import com.calvelio.osa.odata.commons.api.exception.AbstractExceptionFactory;
import com.calvelio.osa.odata.commons.api.interceptors.MessageInterceptorFactory;
import com.calvelio.osa.odata.commons.api.security.AuthProvider;
import com.calvelio.osa.odata.commons.api.security.FactoryProvider;
import com.calvelio.osa.odata.commons.api.security.ODataSecurityTokenFactory;
import com.calvelio.osa.odata.commons.api.security.PermissionsTokenFactory;
import com.calvelio.osa.odata.commons.api.security.SecurityTokenHolder;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.config.InstanceConfiguration;
import com.calvelio.osa.odata4j.core.client.Consumer;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;
import com.calvelio.osa.odata4j.core.config.OSAEdmGenerator;
import com.calvelio.osa.odata4j.core.utils.ODataConverter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.odata4j.format.FormatType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConsumerFactoryImpl implements DefaultConsumerFactory, OData4jConfiguration, FactoryProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultConsumerFactoryImpl.class);

    protected DomainConfiguration domainConfiguration;
    protected String schemaFile;
    protected String namespace;
    protected InstanceConfiguration instanceConfiguration;
    protected OData4jConfiguration odataConfiguration;
    /**
     * Defaults to JSON_LITE; setODataClient replaces it with the client's format, and both
     * createConsumer and buildConsumer read it.
     */
    protected ODataFormat format = ODataFormat.JSON_LITE;
    /**
     * Built on the first buildConsumer call unless setConsumer supplied one, then reused for every
     * later call by every caller of this factory.
     */
    protected Consumer consumer;
    /**
     * Created on the first buildConsumer call from the instance configuration and domain name
     * current at that moment, then kept.
     */
    private  ODataRequestInfoFiller requestInfoFiller;

    protected ODataClient oDataClient;

    private PermissionsTokenFactory permissionsTokenFactory;
    private ODataSecurityTokenFactory securityTokenFactory;
    private MessageInterceptorFactory messageInterceptorFactory;
	private AbstractExceptionFactory exceptionFactory;
	private AuthProvider authProvider;
	private RequestFiller requestFiller;
	/**
	 * Version string handed to RequestFiller.fill on every call.
	 */
	private static final String VERSION = "3.0";
	
    /**
     * Constructor for subclasses
     */
    protected DefaultConsumerFactoryImpl() {

    }

    /**
     * Give possibility to set a {@link OData4jConfiguration}
     * @param configuration to set
     */
    public DefaultConsumerFactoryImpl(final OData4jConfiguration configuration) {
        // The configuration and its domain configuration must be non-null, since both are
        // dereferenced here and again when the RequestFiller is built.
        domainConfiguration = configuration.getDomainConfiguration();
        schemaFile = configuration.getSchemaFile();
        namespace = configuration.getNamespace();
        instanceConfiguration = configuration.getInstanceConfiguration();
        // Kept so that getEdmGenerator, getOdataConverter and the proxy settings read in
        // buildConsumer come from the passed configuration rather than from this object's copies.
        odataConfiguration = configuration;
        
        // Both auth-header flags default to false and are read only once here, so later changes to
        // them in the domain configuration do not reach this filler.
        this.requestFiller = new RequestFiller(domainConfiguration.getHeaderNameDelimiter(), 
    	domainConfiguration.getConfigurationPropertyAsBoolean("odata.use-auth-header",false),
    	domainConfiguration.getConfigurationPropertyAsBoolean("odata.use-auth-header-only", false));
    }

    /**
     * @see DomainConfiguration
     */
    @Override
    public DomainConfiguration getDomainConfiguration() {
        return domainConfiguration;
    }

    /**
     * @see OSAEdmGenerator
     */
    @Override
    public OSAEdmGenerator getEdmGenerator() {
        // Delegates to the wrapped configuration, which is null after the no-argument constructor
        // unless a subclass sets it.
        return odataConfiguration.getEdmGenerator();
    }

    /**
     * @see ODataConverter
     */
    @Override
    public ODataConverter<ODataType> getOdataConverter() {
        return odataConfiguration.getOdataConverter();
    }

    /**
     * @see OData4jConfiguration
     */
    @Override
    public String getSchemaFile() {
        return schemaFile;
    }

    /**
     * @see OData4jConfiguration
     */
    @Override
    public String getNamespace() {
        return namespace;
    }

    /**
     * @see InstanceConfiguration
     */
    @Override
    public InstanceConfiguration getInstanceConfiguration() {
        return instanceConfiguration;
    }

    /**
     * Set schema file
     * @param schemaFile the schema to set
     */
    @Override
    public void setSchemaFile(final String schemaFile) {
        // Changes only this factory's copy; the wrapped odataConfiguration keeps its own value.
        this.schemaFile = schemaFile;
    }

    /**
     * Set odata namespace
     * @param namespace to set
     */
    @Override
    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    /**
     * @see InstanceConfiguration
     */
    @Override
    public void setInstanceConfiguration(final InstanceConfiguration instanceConfiguration) {
        // A request info filler already created by buildConsumer keeps the instance configuration
        // it was built with.
        this.instanceConfiguration = instanceConfiguration;
    }

    /**
     * @see Consumer
     */
    @Override
    public void setConsumer(final Consumer consumer) {
        // A consumer set here is used as is: buildConsumer skips createConsumer and getUrl but
        // still overwrites its client's headers and format type.
        this.consumer = consumer;
    }

    /**
     * Build a consumer using {@link Context#getClientContext()} and {@link Context#getServiceContext()}
     * @param clientContext - the {@link Context#getClientContext()}
     * @param proxyContext - the {@link Context#getServiceContext()}
     * @param customHeaders headers to send with the request
     * @return a {@link Consumer}
     */
    @SuppressWarnings("deprecation")
    private Consumer buildConsumer(final Context clientContext, final Context proxyContext, Map<String, String> customHeaders) {
        // Passing this factory as the FactoryProvider ties the filler to this factory's token,
        // interceptor and exception factories.
        if (requestInfoFiller == null) {
            requestInfoFiller = new DefaultRequestInfoFiller(instanceConfiguration, domainConfiguration.getDomainName(), this);
        }
        RequestInfo requestInfo = clientContext.getRequestInfo();
        // Token failures are logged and swallowed, so the request goes on with whatever security
        // token the request info already held.
        if (authProvider != null) {
        	try {
        	    final String accessToken = authProvider.getAccessToken();
        	    requestInfo.setSecurityToken(new SecurityTokenHolder(SecurityTokenFactory.decodeSecurityToken(accessToken)));
        	} catch (Exception e) {
        		LOG.warn("Unable to provide SecurityToken using configured " + authProvider.getClass().getSimpleName(), e);
        	}
        }

        requestInfoFiller.fill(clientContext);
        // Proxy data is applied only when a proxy context with request info exists and
        // odata.proxy.context.clear is false, its default. getConsumer(context, headers) passes a
        // null proxy context, so this block is skipped for it.
        if ((proxyContext != null) && (proxyContext.getRequestInfo() != null) &&
                (Boolean.FALSE.equals(odataConfiguration.getDomainConfiguration().getConfigurationPropertyAsBoolean("odata.proxy.context.clear",false)))) {
            // When this is true, patch and merge get false as their third argument.
            final boolean proxyClientInfoClear = odataConfiguration.getDomainConfiguration().getConfigurationPropertyAsBoolean("odata.proxy.clientinfo.clear", false);
            
            // If any bean property of the client request info already holds a value, the proxy
            // info is patched in; otherwise it is merged.
            if (getModified(clientContext.getRequestInfo())) {
                DefaultRequestInfoFiller.patch(clientContext.getRequestInfo(), proxyContext.getRequestInfo(), !proxyClientInfoClear);
            }
            else {
                DefaultRequestInfoFiller.merge(clientContext.getRequestInfo(), proxyContext.getRequestInfo(), !proxyClientInfoClear);
            }
        }

        // Built once from getUrl, which DirectURLConsumerFactory overrides to return its fixed
        // URL.
        if (consumer == null) {
            consumer = createConsumer(getUrl());
        }
        // A fresh map is used when none is given, so requestFiller always has a map to fill.
        if ( customHeaders == null ){
        	customHeaders = new HashMap<String, String>();
        }

        // Adds headers derived from the client context to customHeaders, so it has to run before
        // setHeaders hands the map to the client.
        requestFiller.fill(clientContext, customHeaders, VERSION);
        
        // Headers and format type are set on the shared consumer's client on every call, replacing
        // those from the previous call. The format is the one the client was made with.
        consumer.getClient().setHeaders(customHeaders);
        consumer.getClient().setFormatType(FormatType.parse(format.getType()));

        return consumer;
    }

    /**
     * Check whether any property of the given type holds a value
     * @param odataType the {@link ODataType} 
     * @return if the odataType is modified
     */
    private static boolean getModified(final ODataType odataType) {
        // An introspection failure is logged and counts as not modified, which sends buildConsumer
        // down the merge branch.
        BeanInfo beanInfo = null;
        try {
            beanInfo = Introspector.getBeanInfo(odataType.getClass());
        } catch (final IntrospectionException ie) {
            LOG.warn("Unable to introspect ODataType " + odataType.getClass().getName(), ie);
            return false;
        }

        // Returns true at the first property that counts as set. Example: a bean whose only value
        // is an empty list gives false, while one with a non-null String gives true.
        for (final PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
            // Ignore properties of type Class
            if (descriptor.getPropertyType() == Class.class) {
                continue;
            }

            Object value = null;
            try {
                // A getter that throws is logged and skipped, not treated as a value.
                value = descriptor.getReadMethod().invoke(odataType);
            } catch (final Exception e) {
                LOG.warn("Unable to invoke {}#{}", new Object[]{odataType.getClass().getName(), descriptor.getReadMethod().getName(), e});
                continue;
            }

            // An EntityCollection is unwrapped to its list so that an empty one counts as unset.
            if (value instanceof EntityCollection) {
                value = ((EntityCollection) value).asList();
            }

            // Any non-null value that is not an empty Collection counts as set, so an Integer 0 or
            // an empty String both count.
            if ((value != null) && ((!(value instanceof Collection)) || (!((Collection<?>) value).isEmpty()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Create a new {@link Consumer}
     * @param url the odata service to call
     * @return the instantiated {@link Consumer}
     */
    private Consumer createConsumer(final String url) {
        // Built with this factory's format field: JSON_LITE, or the format of the client set by
        // setODataClient. buildConsumer sets the client's format type from it on every call.
        final DefaultConsumer.Builder builder = DefaultConsumer.newBuilder(url, odataConfiguration, format);
        return builder.build();
    }

    @Override
    public Consumer getConsumer() {

        // Takes the client and service contexts from the static Context accessors.
        return buildConsumer(Context.getClientContext(), Context.getServiceContext(), null);

    }

    @Override
    public Consumer getConsumer(Map<String, String> customHeaders) {

        return buildConsumer(Context.getClientContext(), Context.getServiceContext(), customHeaders);

    }

    @Override
    public Consumer getConsumer(final Context context, final Map<String, String> customHeaders) {
    	
    	// Passes no proxy context, so no proxy request info is merged or patched.
    	return buildConsumer(context, null, customHeaders);
    }

    @Override
    public Consumer getConsumer(Context context, Context proxyContext, Map<String, String> customHeaders) {
        return buildConsumer(context, proxyContext, customHeaders);
    }
    
    @Override
    public String getUrl() {
        // Looks up the odata endpoint of the domain's default provider, with an empty string as
        // the second argument; buildConsumer calls this only when it creates the consumer.
        final OsaEndPoint osaEndPoint = domainConfiguration.getOsaEndpoint(Bindings.odata, "", domainConfiguration.getDefaultProviderName());
        return osaEndPoint.getURL();
    }

    @Override
    public void setODataClient(final ODataClient oDataClient) {
        this.oDataClient = oDataClient;
        // Must run before the first getConsumer for the consumer to be built with this format;
        // later calls still change the format type set on each buildConsumer call.
        this.format = oDataClient.getODataFormat();
    }

	/* (non-Javadoc)
	 * @see com.calvelio.osa.odata.commons.api.security.FactoryProvider#getPermissionsTokenFactory()
	 */
	@Override
	public PermissionsTokenFactory getPermissionsTokenFactory() {
		return permissionsTokenFactory;
	}

	/**
	 * Set the permission token factory
	 * @param permissionsTokenFactory the instance to set
	 */
	public void setPermissionsTokenFactory(PermissionsTokenFactory permissionsTokenFactory) {
		this.permissionsTokenFactory = permissionsTokenFactory;
	}

	/* (non-Javadoc)
	 * @see com.calvelio.osa.odata.commons.api.security.FactoryProvider#getSecurityTokenFactory()
	 */
	@Override
	public ODataSecurityTokenFactory getSecurityTokenFactory() {
		return securityTokenFactory;
	}

	/**
	 * Set the security token factory
	 * @param securityTokenFactory the instance to set
	 */
	public void setSecurityTokenFactory(ODataSecurityTokenFactory securityTokenFactory) {
		this.securityTokenFactory = securityTokenFactory;
	}

	/**
	 * @return the messageInterceptorFactory
	 */
	@Override
	public MessageInterceptorFactory getMessageInterceptorFactory() {
		return messageInterceptorFactory;
	}

	/**
	 * @param messageInterceptorFactory the messageInterceptorFactory to set
	 */
	public void setMessageInterceptorFactory(MessageInterceptorFactory messageInterceptorFactory) {
		this.messageInterceptorFactory = messageInterceptorFactory;
	}
	
	public void clearThreadLocals() {
		// Clears only the OsaTimer thread timer.
		OsaTimer.clearThreadTimer();
	}

	public void setODataExceptionFactory(AbstractExceptionFactory exceptionFactory) {
		this.exceptionFactory = exceptionFactory;
	}

	/* (non-Javadoc)
	 * @see com.calvelio.osa.odata.commons.api.security.FactoryProvider#getODataExceptionFactory()
	 */
	@Override
	public AbstractExceptionFactory getODataExceptionFactory() {
		return exceptionFactory;
	}

	/**
	 * Read by buildConsumer on every call; with null, no access token is fetched.
	 */
	public void setAuthProvider(AuthProvider authProvider) {
		this.authProvider = authProvider;
	}

	public AuthProvider getAuthProvider() {
		return authProvider;
	}
}
