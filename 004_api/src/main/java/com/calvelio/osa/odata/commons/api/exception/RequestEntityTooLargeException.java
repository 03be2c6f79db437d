package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code RequestEntityTooLargeException} extends
 * {@link AbstractException} and indicates that the
 * request entity is larger than the server is willing to process.
 * <p>
 * This exception maps to HTTP status code
 * {@code 413 Request Entity Too Large}.
 *
 * @see javax.ws.rs.core.Response.Status#REQUEST_ENTITY_TOO_LARGE
 */
public class RequestEntityTooLargeException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Falls back to the 413 reason phrase as the message.
     */
    public RequestEntityTooLargeException() {
        this(Response.Status.REQUEST_ENTITY_TOO_LARGE.getReasonPhrase());
    }

    public RequestEntityTooLargeException(String message) {
        this(message, (Throwable) null, null);
    }

    /**
     * The message is taken from the cause, and is null when the cause is null.
     */
    public RequestEntityTooLargeException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public RequestEntityTooLargeException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public RequestEntityTooLargeException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public RequestEntityTooLargeException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    /**
     * Common target for the fault-carrying constructors; a null fault is allowed.
     */
    private RequestEntityTooLargeException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    /**
     * Fixed at 413, matching Factory.getStatusCode.
     */
    public Response.Status getHttpStatus() {
        return Response.Status.REQUEST_ENTITY_TOO_LARGE;
    }

    public static class Factory implements ExceptionFactory<RequestEntityTooLargeException> {

        @Override
        public int getStatusCode() {
            return Response.Status.REQUEST_ENTITY_TOO_LARGE.getStatusCode();
        }

        @Override
        public RequestEntityTooLargeException createException(String message, String innerError) {
            return createException(message, null, innerError);
        }

        @Override
        public RequestEntityTooLargeException createException(String message, AbstractFault fault, String innerError) {
            // Without a fault, populate receives a null stack trace and only the inner error.
            RequestEntityTooLargeException exception = new RequestEntityTooLargeException(message, fault);
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
