/*
 * Base for the OData client implementations: it wraps a ConsumerFactory and gets a fresh consumer
 * from it for each batch or change-set request. When the consumer factory also implements
 * FactoryProvider, it serves as the source of the security, permissions, interceptor and exception
 * factories. When the factory does not implement it, those getters return null. Batch requests are
 * wrapped so that message interceptors run around their execution. Change-set requests are handed
 * back unwrapped.
 */
package com.calvelio.osa.odata4j.client;

import com.calvelio.osa.odata.commons.api.client.ODataClient;
import com.calvelio.osa.odata.commons.api.exception.AbstractExceptionFactory;
import com.calvelio.osa.odata.commons.api.interceptors.MessageInterceptorFactory;
import com.calvelio.osa.odata.commons.api.security.FactoryProvider;
import com.calvelio.osa.odata.commons.api.security.ODataSecurityTokenFactory;
import com.calvelio.osa.odata.commons.api.security.PermissionsTokenFactory;
import com.calvelio.osa.odata.commons.api.utils.ClientContext;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.api.utils.ServiceContext;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.client.async.AsyncRequestFactory;
import com.calvelio.osa.odata.commons.core.client.request.BatchRequest;
import com.calvelio.osa.odata.commons.core.client.request.ChangeSetRequest;
import com.calvelio.osa.odata4j.core.client.ConsumerFactory;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;

public abstract class AbstractODataClientImpl implements ODataClient, FactoryProvider {

    protected ODataFormat format;
    protected ConsumerFactory consumerFactory;
    protected FactoryProvider factoryProvider;
    protected BatchRequest batchRequest;
    protected ChangeSetRequest changeSetRequest;

    /**
     * The constructor ODataClientFactoryImpl calls by reflection. The consumer factory is also the
     * factory provider when it implements FactoryProvider.
     */
    protected AbstractODataClientImpl(final ConsumerFactory consumerFactory, final OData4jConfiguration configuration, final ODataFormat format) {
        this.consumerFactory = consumerFactory;
        this.format = format;
        if (consumerFactory instanceof FactoryProvider) {
            this.factoryProvider = (FactoryProvider) consumerFactory;
        }
    }

    /**
     * Casts the consumer factory to DefaultConsumerFactory to read the domain name. A factory of
     * any other type makes this throw ClassCastException, and that includes both getBatchRequest
     * variants, which call it.
     */
    protected String domainName() {
        return ((DefaultConsumerFactory) consumerFactory).getDomainConfiguration().getDomainName();
    }

    /**
     * The shared client context is re-initialised with this client's factory provider on each
     * call. Callers therefore get a context pointing at this client's factories, even if another
     * client set a different provider earlier.
     */
    public ClientContext getClientContext() {
        final ClientContext clientContext = Context.getClientContext();
        clientContext.initFactoryProvider(factoryProvider);
        return clientContext;
    }

    public ServiceContext getServiceContext() {
        return Context.getServiceContext();
    }

    public void setODataFormat(final ODataFormat format) {
        this.format = format;
    }

    @Override
    public ODataFormat getODataFormat() {
        return format;
    }

    /**
     * Each call gets a new consumer and a new batch request. The wrapper adds outbound and inbound
     * interceptor passes, tagged with the domain name, around execution.
     */
    public BatchRequest getBatchRequest() {
        return new BatchRequestWrapper(consumerFactory.getConsumer().batchRequest(), factoryProvider, domainName());
    }

    /**
     * Returned unwrapped, so this class runs no interceptors around a standalone change set.
     */
    public ChangeSetRequest getChangeSetRequest() {
        return consumerFactory.getConsumer().changeSetRequest();
    }

    /**
     * Same as getBatchRequest(), but the consumer is obtained with the given custom headers.
     */
    public BatchRequest getBatchRequest(final Map<String, String> customHeaders) {
        return new BatchRequestWrapper(consumerFactory.getConsumer(customHeaders).batchRequest(), factoryProvider, domainName());
    }

    public ChangeSetRequest getChangeSetRequest(final Map<String, String> customHeaders) {
        return consumerFactory.getConsumer(customHeaders).changeSetRequest();
    }

    @Override
    public PermissionsTokenFactory getPermissionsTokenFactory() {
        // Null here means the consumer factory given to the constructor was not a FactoryProvider.
        // The same holds for the three getters below.
        return factoryProvider != null ? factoryProvider.getPermissionsTokenFactory() : null;
    }

    @Override
    public ODataSecurityTokenFactory getSecurityTokenFactory() {
        return factoryProvider != null ? factoryProvider.getSecurityTokenFactory() : null;
    }

    @Override
    public MessageInterceptorFactory getMessageInterceptorFactory() {
        return factoryProvider != null ? factoryProvider.getMessageInterceptorFactory() : null;
    }

    @Override
    public AbstractExceptionFactory getODataExceptionFactory() {
        return factoryProvider != null ? factoryProvider.getODataExceptionFactory() : null;
    }

    public AsyncRequestFactory getAsyncRequestFactory() {
        // Always throws, whatever the state of the client.
        throw new NotImplementedException("Async feature is OData v4 specific.");
    }

}
