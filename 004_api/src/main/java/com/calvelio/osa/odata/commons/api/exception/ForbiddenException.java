/*
 * Defines the exception for 403 responses plus a nested Factory that creates it from a message, an
 * optional fault and an inner error. All public constructors funnel into the superclass's
 * three-argument constructor, directly or via the private one. Both getHttpStatus and the
 * Factory's getStatusCode fix the status at 403.
 */
package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code ForbiddenException} extends
 * {@link AbstractException} and indicates that the
 * server understood the request but refuses to authorize it.
 * <p>
 * This exception maps to HTTP status code
 * {@code 403 Forbidden}.
 *
 * @see javax.ws.rs.core.Response.Status#FORBIDDEN
 */
public class ForbiddenException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public ForbiddenException() {
        // The default message is the reason phrase "Forbidden".
        this(Response.Status.FORBIDDEN.getReasonPhrase());
    }

    public ForbiddenException(String message) {
        this(message, (Throwable) null, null);
    }

    public ForbiddenException(Throwable cause) {
        // When the cause is null the message is null; otherwise the cause's message is taken.
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public ForbiddenException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public ForbiddenException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public ForbiddenException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    private ForbiddenException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    public Response.Status getHttpStatus() {
        return Response.Status.FORBIDDEN;
    }

    public static class Factory implements ExceptionFactory<ForbiddenException> {

        @Override
        public int getStatusCode() {
            return Response.Status.FORBIDDEN.getStatusCode();
        }

        @Override
        public ForbiddenException createException(String message, String innerError) {
            // Calls the three-argument form with a null fault, so populate receives a null stack
            // trace.
            return createException(message, null, innerError);
        }

        @Override
        public ForbiddenException createException(String message, AbstractFault fault, String innerError) {
            ForbiddenException exception = new ForbiddenException(message, fault);
            // populate gets the fault's stack trace when one exists and the inner error as given.
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
