package com.calvelio.osa.odata4j.client;

import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.odata.commons.api.security.FactoryProvider;
import com.calvelio.osa.odata.commons.api.utils.ClientContext;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata4j.core.client.AbstractEntitySetImpl;
import com.calvelio.osa.odata4j.core.client.ConsumerFactory;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

import java.util.List;
import java.util.Map;

import org.slf4j.MDC;

/**
 * 
 * @param <T> - an {@link AbstractEntity} or one of its subclasses
 */
public abstract class DefaultEntitySetImpl<T extends AbstractEntity> extends AbstractEntitySetImpl<T> {

    /**
     * provider of the token and interceptor factories
     */
    protected FactoryProvider factoryProvider;

    /**
     * Constructor
     * @param consumerFactory the {@link ConsumerFactory}
     * @param configuration the {@link OData4jConfiguration}
     */
    protected DefaultEntitySetImpl(final ConsumerFactory consumerFactory, final OData4jConfiguration configuration) {
        super(consumerFactory, configuration);
 
        // factoryProvider is set only when the consumer factory also implements FactoryProvider.
        // Otherwise it stays null and both interceptor hooks do nothing.
        if (consumerFactory instanceof FactoryProvider) {
        	this.factoryProvider = (FactoryProvider) consumerFactory;
        }
    }


    /**
     * Add the extra headers of the client context to the query
     * @param query - the {@link QueryBuilder}
     */
    protected void setCustomHeaders(final QueryBuilder query) {
        // Headers come from the current client context. getExtraHeaders must return a map, not
        // null.
        final Map<String, String> extraHeaders = Context.getClientContext().getExtraHeaders();
        for (final Map.Entry<String,String> entry : extraHeaders.entrySet()) {
            query.addHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * helper method to get extra headers from client context
     */
    protected Map<String, String> getExtraHeaders() {
    	return Context.getClientContext().getExtraHeaders();
    }
    
    /**
     * clear the client request info when configured to do so
     */
    protected void afterServiceCall() {
        // Only a TRUE flag clears the request info. After clearing, later calls no longer see the
        // request info.
        if (isClearClientContext.equals(Boolean.TRUE)) {
            ClientContext.clearRequestInfo();
        }
    }

	/**
	 * @param entries the list of entries
	 * @param httpMethod the http method of the request
	 */
	protected void handleOutboundEntity(List<? extends ODataType> entries, ODataHttpMethod httpMethod) {		
		// The provider is put on the client context each time, before that context is handed to
		// the interceptors. When factoryProvider is set, getMessageInterceptorFactory must not
		// return null.
		if (factoryProvider != null) {
			// set the factory provider
			Context.getClientContext().initFactoryProvider(factoryProvider);
			// run the outbound interceptors if we have a factoryProvider
			factoryProvider.getMessageInterceptorFactory().runOutboundInterceptors(Context.getClientContext(), entries, oDataConverter.getDomainName(), httpMethod);
		}
	}
	
	/**
	 * @param entries the list of entries
	 */
	protected void handleInboundEntity(List<? extends ODataType> entries) {		
		if (factoryProvider != null) {
			// set the factory provider
			Context.getClientContext().initFactoryProvider(factoryProvider);
			// run the inbound interceptors
			factoryProvider.getMessageInterceptorFactory().runInboundInterceptors(Context.getClientContext(), entries, oDataConverter.getDomainName());
		}
	}
	
	/**
	 * start the main task
	 * @param name the name of the task
	 */
	protected void startMainWatch(final String name) {
		Context.getClientContext().getTimer().startMainTask(name);
	}
	
	/**
	 * start a new task
	 * @param name the name of the task
	 */
	protected void startWatch(final String name) {
		Context.getClientContext().getTimer().startTask(name);
	}
	
	/**
	 * stop the current task
	 */
	protected void stopWatch() {
		Context.getClientContext().getTimer().stopCurrentTask();
	}
	
	/**
	 * set the timer of the client context
	 */
	protected void initWatch(OsaTimer timer) {
		Context.getClientContext().setTimer(timer);
	}
	
	/**
	 * put the main task duration into the MDC and print the timer results
	 */
	protected void printWatchResults() {
		// The duration in milliseconds goes into the MDC before printing, so log lines written on
		// this thread after this point carry it.
		MDC.put("Duration",Long.toString(Context.getClientContext().getTimer().getMainTaskTimeMillis()));
		Context.getClientContext().getTimer().printResults();
	}
	
	protected void copyTasks() {
		// Copies tasks from the client context timer into the thread timer, passing an empty name
		// array.
		OsaTimer.getThreadTimer().copyTasksFrom(Context.getClientContext().getTimer(), new String[0]);
	}
}
