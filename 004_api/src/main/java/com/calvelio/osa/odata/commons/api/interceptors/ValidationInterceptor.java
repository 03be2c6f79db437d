/*
 * Runs Jakarta Bean Validation over every OData entry carried by a Context and turns the
 * constraint violations into one exception built by the inherited exception factory. The public
 * validate stores the context in a per-thread slot and may open a timer task on the client or
 * service timer. It then calls the private validate for each entry, and a finally block closes the
 * timer task even when validation throws. Subclasses supply getInbound, which together with
 * isClientContext picks the task name, the error message and the HTTP status. The validator is
 * built in init, so that post-construct step must run before any validate call.
 */
package com.calvelio.osa.odata.commons.api.interceptors;

import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.ValidationException;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Validation Interceptors.
 */
public abstract class ValidationInterceptor extends AbstractInterceptor {

    private static final Logger LOG = LoggerFactory.getLogger(ValidationInterceptor.class);

    /**
     * Property path that may be missing on POST, since a new entry has no id yet; it must match
     * the whole path string, so a nested path such as "child.id" is still reported.
     */
    private static final String KEY = "id";

    protected boolean requestEnabled = false;
    protected boolean responseEnabled = false;
    /**
     * Each thread keeps the Context passed to the latest validate call it made, so concurrent
     * requests on different threads do not overwrite each other's context.
     */
    protected ThreadLocal<Context> context = new ThreadLocal<Context>();
    /**
     * TRUE marks the client side and FALSE the server side; combined with getInbound it selects
     * one of four cases: client outbound is a client request, server inbound is a server request,
     * client inbound is a client response, and anything else is a server response.
     */
    protected Boolean isClientContext;
    protected Boolean clientMeasurement = false;
    protected Boolean serverMeasurement = false;

    private ValidatorFactory vf;
    private Validator validator;

    /**
     * Class initialization.
     */
    @PostConstruct
    public void init() {
        // The factory is kept in a field next to the validator it produced; every later validate
        // call reuses this one validator.
        vf = Validation.buildDefaultValidatorFactory();
        validator = vf.getValidator();
    }

    /**
     * Validate object Context.
     *
     * @param context Object context to validate
     */
    public void validate(final Context context) {

        this.context.set(context);

        // Timing is on only when the side and its own flag agree: the client timer needs a client
        // context with clientMeasurement on, and the service timer needs a server context with
        // serverMeasurement TRUE.
        if (isClientContext && clientMeasurement) {
            Context.getClientContext().getTimer().startTask(getTaskName());
        } else if (Boolean.FALSE.equals(isClientContext) && Boolean.TRUE.equals(serverMeasurement)) {
            Context.getServiceContext().getTimer().startTask(getTaskName());
        }

        try {
            if (context.getOsaEntries() != null) {
                for (ODataType entry : context.getOsaEntries()) {
                    validate(entry, context.getHttpMethod());
                }
            }
        } finally {
            // The stop conditions mirror the start conditions exactly, so the task stopped here is
            // the one started above; if one pair changes, the other must change with it.
            if (isClientContext && clientMeasurement) {
                Context.getClientContext().getTimer().stopCurrentTask();
            } else if (Boolean.FALSE.equals(isClientContext) && Boolean.TRUE.equals(serverMeasurement)) {
                Context.getServiceContext().getTimer().stopCurrentTask();
            }
        }
    }

    /**
     * Collects every violation of one entry before throwing, so a single exception reports them
     * all; null entries are skipped. For example, on POST an entry with a missing id and one bad
     * field yields count 1 and one message, while an entry whose only violation is the missing id
     * does not throw.
     */
    private void validate(ODataType entry, ODataHttpMethod oDataHttpMethod) {
        if (entry != null) {
            Set<ConstraintViolation<ODataType>> constraintViolations = validator.validate(entry);

            String errorMessage = "";
            int count = 0;
            for (ConstraintViolation<ODataType> cv : constraintViolations) {
                //missing ID for POST is allowed
                if (cv.getPropertyPath().toString().equals(KEY) && ODataHttpMethod.POST == oDataHttpMethod) {
                    continue;
                }
                String message = String.format("  Object: [%s], Property: [%s], value: [%s], message: [%s]",
                        cv.getRootBeanClass(), cv.getPropertyPath(), cv.getInvalidValue(), cv.getMessage());
                LOG.error(message);
                // Each message ends with ";", so the body reads as a semicolon-separated list in
                // the order the validator returned the violations.
                errorMessage += message + ";";
                ++count;
            }
            if (count > 0) {
                throw createException(errorMessage, count);
            }
        }
    }

    private AbstractException createException(final String errorBody, final int count) {
        // With two violations the text starts "Validation errors count: [2]" followed by a line
        // break and the joined messages.
        final String errorMessage = "Validation errors count: [" + count + "] \n" + errorBody;

        final ValidationException exception = new ValidationException(errorMessage);
        Response.Status status = Response.Status.BAD_REQUEST;
        String message;

        // Request-side failures keep 400 Bad Request, and response-side failures become 500
        // Internal Server Error. A null isClientContext fails every Boolean.TRUE or Boolean.FALSE
        // check and falls to the last branch, a server response.
        if (Boolean.TRUE.equals(isClientContext) && !getInbound()) {
            message = "Client request validation error";
        } else if (Boolean.FALSE.equals(isClientContext) && getInbound()) {
            message = "Server request validation error";
        } else if (Boolean.TRUE.equals(isClientContext) && getInbound()) {
            status = Response.Status.INTERNAL_SERVER_ERROR;
            message = "Client response validation error";
        } else {
            status = Response.Status.INTERNAL_SERVER_ERROR;
            message = "Server response validation error";
        }

        // The validation exception holding the full violation text is handed to the factory
        // together with the chosen status and message.
        return exceptionFactory.create(status, message, exception);
    }

    /**
     * Defines if interceptor is activated for requests.
     * @param requestEnabled true for activated
     */
    public void setRequestEnabled(boolean requestEnabled) {
        this.requestEnabled = requestEnabled;
    }

    /**
     * Defines if interceptor is activated for responses.
     * @param responseEnabled true for activated
     */
    public void setResponseEnabled(boolean responseEnabled) {
        this.responseEnabled = responseEnabled;
    }

    /**
     * Defines if validation time measurement is activated for Client.
     *
     * @param clientMeasurement true for activated
     */
    public void setClientMeasurement(final Boolean clientMeasurement) {
        this.clientMeasurement = clientMeasurement;
    }

    /**
     * Defines if validation time measurement is activated for Server.
     *
     * @param serverMeasurement true for activated
     */
    public void setServerMeasurement(final Boolean serverMeasurement) {
        this.serverMeasurement = serverMeasurement;
    }

    /**
     * Uses the same four-way split as createException, so timer task names and error messages
     * always name the same case.
     */
    private String getTaskName() {
        String taskName;
        if (isClientContext && !getInbound()) {
            taskName = "Client request validation";
        } else if (!isClientContext && getInbound()) {
            taskName = "Server request validation";
        } else if (isClientContext && getInbound()) {
            taskName = "Client response validation";
        } else {
            taskName = "Server response validation";
        }
        return taskName;
    }

    /**
     * Tells whether the subclass handles the inbound direction; createException and getTaskName
     * combine it with isClientContext.
     */
    protected abstract boolean getInbound();
}
