/*
 * Defines the exception for 400 responses together with a nested Factory that creates it from a
 * message, an optional fault and an inner error. The public constructors only differ in which of
 * message, cause and fault they fill, and all reach AbstractException's three-argument
 * constructor. Both getHttpStatus and the Factory's getStatusCode tie the type to 400.
 */
package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code BadRequestException} extends
 * {@link AbstractException} and indicates that the
 * client sent the malformed request that cannot be fulfilled.
 * <p>
 * This exception maps to HTTP status code
 * {@code 400 Bad Request}.
 *
 * @see javax.ws.rs.core.Response.Status#BAD_REQUEST
 */
public class BadRequestException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public BadRequestException() {
        // The default message is the reason phrase of the status, "Bad Request".
        this(Response.Status.BAD_REQUEST.getReasonPhrase());
    }

    public BadRequestException(String message) {
        this(message, (Throwable) null, null);
    }

    public BadRequestException(Throwable cause) {
        // Takes the cause's message when a cause exists, and null when it does not.
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public BadRequestException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public BadRequestException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    private BadRequestException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    public Response.Status getHttpStatus() {
        return Response.Status.BAD_REQUEST;
    }

    public static class Factory implements ExceptionFactory<BadRequestException> {

        @Override
        public int getStatusCode() {
            return Response.Status.BAD_REQUEST.getStatusCode();
        }

        @Override
        public BadRequestException createException(String message, String innerError) {
            // The two-argument form passes a null fault, so populate then gets a null stack trace.
            return createException(message, null, innerError);
        }

        @Override
        public BadRequestException createException(String message, AbstractFault fault, String innerError) {
            BadRequestException exception = new BadRequestException(message, fault);
            // populate receives the fault's stack trace when there is a fault, plus the inner
            // error string unchanged.
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
