/*
 * Concrete AbstractClient that owns the Edm generator, an exception factory and a response-info
 * filler, all built once in the constructor from the configuration. Its helpers write into the
 * shared client context: the request URI, named timing tasks on the context's timer, and
 * header-derived response details through the filler.
 */
package com.calvelio.osa.odata4j.client;

import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.odata.commons.api.config.DefaultResponseInfoFiller;
import com.calvelio.osa.odata.commons.api.exception.ExceptionHandler;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata4j.core.client.AbstractClient;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;
import com.calvelio.osa.odata4j.core.config.OSAEdmGenerator;
import com.calvelio.osa.odata4j.exception.ODataExceptionFactory;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.core.Response;

public class Client extends AbstractClient {

    private final OSAEdmGenerator generator;
    private final ODataExceptionFactory exceptionFactory;
    private DefaultResponseInfoFiller responseInfoFiller;

    public Client(OSAEdmGenerator generator, ODataFormat type, OData4jConfiguration configuration) {
        super(type, configuration);
        this.generator = generator;
        // The raw property string, possibly null when unset, goes to the exception factory, which
        // decides how to read it.
        final String enableErrorStacktrace = configuration.getDomainConfiguration().getConfigurationProperty("odata.error.stacktrace");
        exceptionFactory = new ODataExceptionFactory(getODataConfiguration().getOdataConverter(), enableErrorStacktrace);
        // Built with the instance configuration and the domain name, so header filling via
        // fillFromHeaders is tied to this client's domain.
        responseInfoFiller = new DefaultResponseInfoFiller(configuration.getInstanceConfiguration(), configuration.getDomainConfiguration().getDomainName());
    }


    public OSAEdmGenerator getEdmGenerator() {
        return generator;
    }

    protected RuntimeException createException(Response.StatusType status, Object fault, String message, String innerError) {
        final ExceptionHandler exceptionHandler = new ExceptionHandler();
        // The numeric status is passed as text, for example 404 becomes "404". A new
        // ExceptionHandler is made for each call.
        return exceptionHandler.createException(Integer.toString(status.getStatusCode()), fault, message, innerError);
    }

    public ODataExceptionFactory getExceptionFactory(){
        return exceptionFactory;
    }

    public void fillURI(URI uri) {
        Context.getClientContext().setUri(uri);
    }

    protected void startWatch(String taskName) {
        // Pairs with stopWatch, which stops whatever task is current on the same context timer.
        Context.getClientContext().getTimer().startTask(taskName);
    }

    protected void stopWatch() {
        Context.getClientContext().getTimer().stopCurrentTask();
    }

    protected void startMainTask(String taskName) {
        Context.getClientContext().getTimer().startMainTask(taskName);
    }

    protected void printWatchResults() {
        Context.getClientContext().getTimer().printResults();
    }

    protected void copyTasks() {
        // Copies the context timer's tasks into the thread timer from OsaTimer, with an empty
        // String array as the second argument.
        OsaTimer.getThreadTimer().copyTasksFrom(Context.getClientContext().getTimer(), new String[0]);
    }

    protected void fillFromHeaders(final Map<String, String> headerMap) {
        responseInfoFiller.fillFromHeaders(headerMap);
    }

}
