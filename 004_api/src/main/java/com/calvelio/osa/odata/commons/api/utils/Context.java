package com.calvelio.osa.odata.commons.api.utils;

import com.calvelio.osa.common.odata.api.message.RequestInfo;
import com.calvelio.osa.common.odata.api.message.ResponseInfo;
import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.odata.commons.api.exception.AbstractExceptionFactory;
import com.calvelio.osa.odata.commons.api.interceptors.MessageInterceptorFactory;
import com.calvelio.osa.odata.commons.api.security.FactoryProvider;
import com.calvelio.osa.odata.commons.api.security.ODataSecurityTokenFactory;
import com.calvelio.osa.odata.commons.api.security.PermissionsTokenFactory;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataVersion;

import io.opentracing.Scope;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for the thread-bound client and service contexts.
 */
public class Context implements FactoryProvider {

    /**
     * Thread local for {@link ClientContext}.
     */
    private static ThreadLocal<ClientContext> clientContextThreadLocal = new ThreadLocal<ClientContext>();
    /**
     * Thread local for {@link ServiceContext}.
     */
    private static ThreadLocal<ServiceContext> serviceContextThreadLocal =
        new ThreadLocal<ServiceContext>();
    /**
     * Thread local for {@link io.opentracing.Scope}.
     */
    private static ThreadLocal<Scope> tracingScopeThreadLocal = new ThreadLocal<Scope>();

    /**
     * Request info.
     */
    private RequestInfo requestInfo;
    /**
     * Response info.
     */
    private ResponseInfo responseInfo;
    /**
     * Extra http headers.
     */
    private Map<String, String> extraHeaders;

    /**
     * Response-side counterpart of extraHeaders, with the same lifecycle: created empty, later
     * only cleared in place.
     */
    private Map<String, String> responseExtraHeaders;

    /**
     * HTTP verb.
     */
    private ODataHttpMethod httpMethod;

    private PermissionsTokenFactory permissionsTokenFactory;

    private ODataSecurityTokenFactory securityTokenFactory;

    private MessageInterceptorFactory messageInterceptorFactory;

    private AbstractExceptionFactory exceptionFactory;
    
    /**
     * An empty list after construction, but null after the context is cleared, so callers must
     * handle both.
     */
    private List<? extends ODataType> osaEntries;

    /**
     * The endpoint URI.
     */
    private URI uri;
    private ODataVersion odataVersion;
    

    /**
     * The three setters below that take fields still hold null at this point, so those fields
     * start null.
     */
    public Context() {
        setResponseInfo(new ResponseInfo());
        setRequestInfo(new RequestInfo());
        setExtraHeaders(new HashMap<String, String>());
        setResponseExtraHeaders(new HashMap<String, String>());
        setHttpMethod(httpMethod);
        setUri(uri);
        setOsaEntries(new ArrayList<ODataType>());
        setODataVersion(odataVersion);
    }

    /**
     * Sets {@link Context#serviceContextThreadLocal}.
     *
     * @param context
     *            Service context
     */
    public static void setServiceContext(final ServiceContext context) {
        serviceContextThreadLocal.set(context);
    }


    /**
     * Sets {@link Context#clientContextThreadLocal}.
     *
     * @param context
     *            client context
     */
    @Deprecated
    public static void setClientContext(final ClientContext context) {
        clientContextThreadLocal.set(context);
    }

    /**
     * Clears the #{@code serviceContextThreadLocal}.
     */
    public static void clearServiceContext() {
        // State is reset before the thread local is removed, so code still holding this context
        // sees it emptied rather than keeping stale request data.
        if( serviceContextThreadLocal.get() != null ) {
            clearContext( serviceContextThreadLocal.get() );
            serviceContextThreadLocal.remove();
        }
    }

    /**
     * Clears the #{@code clientContextThreadLocal}.
     */
    public static void clearClientContext() {
        if( clientContextThreadLocal.get() != null ) {
            clearContext( clientContextThreadLocal.get() );
            clientContextThreadLocal.remove();
        }
    }

    /**
     * Clears client/service context.
     *
     * @param context
     *            Client/service context
     */
    private static void clearContext( final Context context ) {
        // Info objects are replaced, but header maps are cleared in place, so maps returned
        // earlier by getExtraHeaders are emptied too.
        context.setRequestInfo( new RequestInfo() );
        context.setResponseInfo( new ResponseInfo() );
        context.getExtraHeaders().clear();
        context.getResponseExtraHeaders().clear();
        context.setHttpMethod( null );
        context.setUri( null );
        // Unlike the constructor, this leaves osaEntries null, not empty.
        context.setOsaEntries(null);
        context.setODataVersion(null);
        
        // The tracing scope is dropped whenever either context is cleared, and only if that
        // context existed; the Scope itself is not closed here.
        tracingScopeThreadLocal.remove();
    }

    /**
     * Clears both service/client context.
     */
    public static void clearAllContexts() {
        // Service context first, then client; the tracing scope goes with whichever of them
        // exists.
        clearServiceContext();
        clearClientContext();
    }

    /**
     * Returns the tracing scope thread local.
     *
     * @return scope for tracing
     */
    public static Scope getTracingScope() {
        return tracingScopeThreadLocal.get();
    }

    /**
     * Sets the tracing scope thread local.
     */
    public static void setTracingScopeThreadLocal( final Scope tracingScope ) {
        tracingScopeThreadLocal.set( tracingScope );
    }

    /**
     * Gets the {@link ServiceContext}.
     *
     * @return {@link ServiceContext}
     */
    public static ServiceContext getServiceContext() {
        // Never returns null: a missing context is created lazily, with no factories until
        // initFactoryProvider runs.
        if (serviceContextThreadLocal.get() == null) {
            serviceContextThreadLocal.set(new ServiceContext());
        }
        return serviceContextThreadLocal.get();
    }

    /**
     * Gets the {@link ClientContext}.
     *
     * @return {@link ClientContext}
     */
    public static ClientContext getClientContext() {
        // Never returns null; after clearClientContext the next call makes a fresh ClientContext.
        if (clientContextThreadLocal.get() == null) {
            clientContextThreadLocal.set(new ClientContext());
        }
        return clientContextThreadLocal.get();
    }

    /**
     * @return the requestInfo
     */
    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    /**
     * @param requestInfo
     *            the requestInfo to set
     */
    public void setRequestInfo(final RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    /**
     * @return the responseInfo
     */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * @param responseInfo
     *            the responseInfo to set
     */
    public void setResponseInfo(final ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    /**
     * Gets extra HTTP headers.
     *
     * @return HTTP header map.
     */
    public Map<String, String> getExtraHeaders() {
        // Returns the live map, so changes made through it, such as the Authorization header,
        // apply to this context directly.
        return extraHeaders;
    }

    /**
     * Sets extra HTTP headers.
     *
     * @param extraHeaders
     *            HTTP headers.
     */
    private void setExtraHeaders(final Map<String, String> extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    public Map<String, String> getResponseExtraHeaders() {
        return responseExtraHeaders;
    }

    private void setResponseExtraHeaders(final Map<String, String> responseExtraHeaders) {
        this.responseExtraHeaders = responseExtraHeaders;
    }

    /**
     * Gets the HTTP verb.
     *
     * @return HTTP verb.
     */
    public ODataHttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * Sets the HTTP verb.
     *
     * @param httpMethod
     *            Named constant representing HTTP methods.
     */
    public void setHttpMethod(final ODataHttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Initializes object states with {@link FactoryProvider} instance.
     * Provides OData factories.
     *
     * @param factoryProvider
     *            source of the factories; ignored when null
     */
    public void initFactoryProvider(FactoryProvider factoryProvider) {
        // A null provider keeps the current factories; otherwise all four are replaced, even by
        // null values.
        if (factoryProvider != null) {
            permissionsTokenFactory = factoryProvider.getPermissionsTokenFactory();
            securityTokenFactory = factoryProvider.getSecurityTokenFactory();
            exceptionFactory = factoryProvider.getODataExceptionFactory();
            messageInterceptorFactory = factoryProvider.getMessageInterceptorFactory();
        }
    }

    @Override
    public PermissionsTokenFactory getPermissionsTokenFactory() {
        return permissionsTokenFactory;
    }

    @Override
    public ODataSecurityTokenFactory getSecurityTokenFactory() {
        return securityTokenFactory;
    }

    @Override
    public AbstractExceptionFactory getODataExceptionFactory() {
        return exceptionFactory;
    }

    @Override
    public MessageInterceptorFactory getMessageInterceptorFactory() {
        return messageInterceptorFactory;
    }

    public List<? extends ODataType> getOsaEntries() {
        return osaEntries;
    }

    public void setOsaEntries(List<? extends ODataType> osaEntries) {
        this.osaEntries = osaEntries;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public ODataVersion getODataVersion() {
        return odataVersion;
    }

    public void setODataVersion(ODataVersion odataVersion) {
        this.odataVersion = odataVersion;
    }
    
    /**
     * The timer is bound to the thread, not to this context, so client and service contexts on one
     * thread share it, and clearing a context leaves it untouched.
     */
    public OsaTimer getTimer() {
        return OsaTimer.getThreadTimer();
    }

    public void setTimer(OsaTimer timer) {
        OsaTimer.setThreadTimer(timer);
    }
    
}
