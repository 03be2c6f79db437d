/*
 * Serves as the OData V3 producer that copies each request's data into the per-request service
 * context returned by Context.getServiceContext(), and supplies that context with security,
 * interceptor and exception factories. fillContext has to run first. It registers this instance as
 * the context's factory provider and fills in headers, HTTP method, URI and version, which the
 * other methods then read. The response header, interceptor, authorization and timing helpers all
 * work on that same context object. One ODataExceptionFactory built in the constructor creates
 * every exception here, while the token and interceptor factories stay null until their setters
 * are called.
 */
package com.calvelio.osa.odata4j.server;

import com.calvelio.osa.common.odata.api.InvalidIdFault;
import com.calvelio.osa.commons.exceptions.OsaAuthorizationException;
import com.calvelio.osa.commons.utils.HttpHeaders;
import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.odata.commons.api.config.DefaultRequestInfoFiller;
import com.calvelio.osa.odata.commons.api.config.DefaultResponseInfoFiller;
import com.calvelio.osa.odata.commons.api.config.ODataRequestInfoFiller;
import com.calvelio.osa.odata.commons.api.config.ODataResponseInfoFiller;
import com.calvelio.osa.odata.commons.api.exception.AbstractExceptionFactory;
import com.calvelio.osa.odata.commons.api.interceptors.MessageInterceptorFactory;
import com.calvelio.osa.odata.commons.api.security.FactoryProvider;
import com.calvelio.osa.odata.commons.api.security.ODataSecurityTokenFactory;
import com.calvelio.osa.odata.commons.api.security.PermissionsTokenFactory;
import com.calvelio.osa.odata.commons.api.security.SecurityAnnotationMatcher;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;
import com.calvelio.osa.odata.commons.core.server.ServiceOperations;
import com.calvelio.osa.odata.commons.core.server.repository.Repository;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.odata4j.core.config.DefaultODataConfiguration;
import com.calvelio.osa.odata4j.core.server.OSAODataProducer;
import com.calvelio.osa.odata4j.exception.ODataExceptionFactory;

import java.lang.reflect.Method;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.odata4j.producer.ODataContext;
import org.odata4j.producer.ODataHeadersContext;
import org.slf4j.MDC;

public class Provider extends OSAODataProducer implements FactoryProvider
{

	/**
	 * Built once in the constructor and shared by createException, createInvalidIdFault and
	 * getODataExceptionFactory.
	 */
	private AbstractExceptionFactory exceptionFactory;
	private PermissionsTokenFactory permissionsTokenFactory;
	private ODataSecurityTokenFactory securityTokenFactory;
	private MessageInterceptorFactory messageInterceptorFactory;
	private SecurityAnnotationMatcher securityAnnotationMatcher;
	
    public Provider(DefaultODataConfiguration configuration) {
    	super(configuration);
    	// The raw property string, which may be absent, is passed on as is, and the exception
    	// factory decides what it means.
    	String enableErrorStacktrace = configuration.getDomainConfiguration().getConfigurationProperty("odata.error.stacktrace");
    	exceptionFactory = new ODataExceptionFactory(configuration.getOdataConverter(), enableErrorStacktrace);
    	securityAnnotationMatcher = new SecurityAnnotationMatcher(configuration.getDomainConfiguration());    	    	
    }

    /**
     * Synchronized on the provider, so requests that share one provider fill their contexts one at
     * a time.
     */
    protected synchronized void fillContext(ODataContext context)
    {
	// When the request has no MultivaluedMap aspect, the Accept value is looked up
	// case-insensitively in the raw request headers, and the first matching header name wins.
	MultivaluedMap mp = (MultivaluedMap) context
		.getContextAspect(MultivaluedMap.class);
	String accepVal = null;
	if (mp == null)
	{
	    for (String header : context.getRequestHeadersContext()
		    .getRequestHeaderFieldNames())
	    {
		if ("Accept".equalsIgnoreCase(header))
		{
		    accepVal = context.getRequestHeadersContext()
			    .getRequestHeaderValue(header);
		    break;
		}
	    }
	} else
	{
	    accepVal = HttpHeaders.getFirstIgnoreCase(mp, "Accept");
	}
	// Registered before the request filler runs, which receives this provider too, so the
	// factories are reachable from the context while it is being filled.
	Context.getServiceContext().initFactoryProvider(this);
	// Accept goes into the extra headers only when a value was found, so no entry with a null
	// value is created.
	if (accepVal != null)
	{
	    Context.getServiceContext().getExtraHeaders()
		    .put("Accept", accepVal);
	}
	// Needs a UriInfo aspect on the context, because this chain, and the setUri call below,
	// dereference it without a check.
	Context.getServiceContext()
	
			.getExtraHeaders()
			
			.put("BaseUrl",
			
			((UriInfo) context.getContextAspect(UriInfo.class))
					
					.getBaseUri().toString());
	
	Context.getServiceContext()
	
			.setHttpMethod(getHttpMethod(context));
	Context.getServiceContext()
			
			.setUri(((UriInfo) context.getContextAspect(UriInfo.class))
					.getAbsolutePath());
	
	// The version is fixed at V3 whatever the request asked for.
	Context.getServiceContext()
	
			.setODataVersion(ODataVersion.V3);
	ODataRequestInfoFiller requestInfoFiller = new DefaultRequestInfoFiller(
		instanceConfiguration, domainConfiguration.getDomainName(),
		this);
	ODataHeadersContext headersContext = context
		.getRequestHeadersContext();
	// The raw headers are filled first and the map values second, but only when the map is present
	// and non-empty, so the map entries are applied after the headers.
	requestInfoFiller.fill(Context.getServiceContext(), headersContext
		.getRequestHeaderFieldNames().iterator(), headersContext
		.getHeaders());
	if (mp != null && !mp.isEmpty())
	{
	    requestInfoFiller.fill(Context.getServiceContext(), mp);
	}
	ODataResponseInfoFiller responseInfoFiller = new DefaultResponseInfoFiller(
		instanceConfiguration, domainConfiguration.getDomainName());
	responseInfoFiller.fill(Context.getServiceContext());
	// Runs last, after the request and response info are already in the context.
	initClientSignature(context);
    }

    /**
     * Stores the values in the current request's response headers; getResponseContentType and
     * getMediaEntityTag read back whatever was last stored here.
     */
    protected void fillResponseContent(String contentType,
    	String mediaEntityTag)
    {
	Context.getServiceContext().getResponseExtraHeaders()
		.put("Content-Type", contentType);
	Context.getServiceContext().getResponseExtraHeaders()
		.put("ETag", mediaEntityTag);
    }

    protected String getResponseContentType()
    {
	return Context.getServiceContext()
		.getResponseExtraHeaders().get("Content-Type");
    }

    protected String getMediaEntityTag()
    {
	return Context.getServiceContext()
		.getResponseExtraHeaders().get("ETag");
    }

    protected AbstractException createException(Response.Status status,
	    String message, Throwable cause)
    {
    	return exceptionFactory.create(status, message, cause);
    }
    
    protected AbstractException createException(Response.Status status,
    		String message)
    {
    	return exceptionFactory.create(status, message);
    }
    
    public void setPermissionsTokenFactory(PermissionsTokenFactory permissionsTokenFactory) {
		this.permissionsTokenFactory = permissionsTokenFactory;
	}

    public void setSecurityTokenFactory(ODataSecurityTokenFactory securityTokenFactory) {
		this.securityTokenFactory = securityTokenFactory;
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
	public MessageInterceptorFactory getMessageInterceptorFactory() {
		return messageInterceptorFactory;
	}
	
	public void setMessageInterceptorFactory(
			MessageInterceptorFactory messageInterceptorFactory) {
		this.messageInterceptorFactory = messageInterceptorFactory;
	}

	@Override
	public AbstractExceptionFactory getODataExceptionFactory() {
		return exceptionFactory;
	}
	
	/**
	 * With backward.compatibility.exception.enabled set to true (the default is false), this
	 * returns a plain exception; otherwise an InvalidIdFault carrying the same message is attached
	 * as the cause.
	 */
	protected AbstractException createInvalidIdFault(Response.Status status,
			String message) {
		if(domainConfiguration.getConfigurationPropertyAsBoolean("backward.compatibility.exception.enabled", false)){
			return createException(status, message);
		}else{
	        InvalidIdFault fault = new InvalidIdFault();
	        fault.setMessage(message);
	        return exceptionFactory.create(status, message, fault);
		}
	}
	
    /**
     * Does nothing when no interceptor factory was set; interceptors receive the entries, the
     * converter's domain name and the HTTP method.
     */
    protected void handleInboundInterceptors(
    		List<? extends ODataType> entries, ODataHttpMethod httpMethod) {
    	if (messageInterceptorFactory != null) {
    		messageInterceptorFactory
    				.runInboundInterceptors(Context.getServiceContext(),
    						entries, oDataConverter.getDomainName(),
    						httpMethod);
    	}
    }
    
    protected void handleOutboundInterceptors(List<? extends ODataType> entries) {
    	if (messageInterceptorFactory != null) {
    		messageInterceptorFactory
    				.runOutboundInterceptors(Context.getServiceContext(),
    						entries, oDataConverter.getDomainName());
    	}
    }
    
	/**
	 * The matcher signals denial by throwing OsaAuthorizationException, which is logged at info
	 * and rethrown with its own status. For example, a mapped set name Orders and method cancel
	 * give "Unable to perform Orders#cancel operation due to security reasons".
	 */
	protected void authorizeOperationsRequest(ServiceOperations serviceOperations, Method serviceMethod) {
		try {
			securityAnnotationMatcher.matchSecuredOperation(serviceOperations, serviceMethod);
		} catch (OsaAuthorizationException oae) {
			String serviceName = Utils.getMappedOperationSetName(serviceOperations.getClass());
			String errorMessage = String.format("Unable to perform %s#%s operation due to security reasons", 
					serviceName, serviceMethod.getName());
			LOG.info(errorMessage);
			throw createException(oae.getStatus(), errorMessage, oae);
		}
	}
    
	/**
	 * Works like authorizeOperationsRequest but for repositories; the message names the mapped
	 * entity set and the HTTP method, for example "Unable to perform Orders GET request due to
	 * security reasons".
	 */
	protected void authorizeRepositoryRequest(Repository<?, ?> repository, ODataHttpMethod httpMethod) {
		try {
			securityAnnotationMatcher.matchSecuredRepository(repository, httpMethod);
		} catch (OsaAuthorizationException oae) {
			String repositoryName = Utils.getMappedEntitySetName(repository.getClass());
			String errorMessage = String.format("Unable to perform %s %s request due to security reasons", 
					repositoryName, httpMethod.toString());
			LOG.info(errorMessage);
			throw createException(oae.getStatus(), errorMessage, oae);
		}
	}
    
	/**
	 * Must be called before the start, stop, print and copy helpers below, because they call
	 * methods on the context's timer without a null check.
	 */
	protected void initWatch(OsaTimer timer) {
		Context.getServiceContext().setTimer(timer);
	}
	
	protected void startWatch(String task) {
		Context.getServiceContext().getTimer().startTask(task);
	}
	
	protected void stopWatch() {
		Context.getServiceContext().getTimer().stopCurrentTask();
	}
	
	protected void startMainTask(String task) {
		Context.getServiceContext().getTimer().startMainTask(task);
	}

	protected void printWatchResults() {
		// Puts the total time in milliseconds into the logging MDC as Duration before printing, so
		// log lines written by printResults can include it.
		MDC.put("Duration", Double.toString(Context.getServiceContext().getTimer().getStopwatch().getTotalTimeMillis()));
		Context.getServiceContext().getTimer().printResults();
	}
	
	protected void copyTasks() {
		// Copies the context timer's tasks into the timer bound to the current thread.
		OsaTimer.getThreadTimer().copyTasksFrom(Context.getServiceContext().getTimer());
	}
}
