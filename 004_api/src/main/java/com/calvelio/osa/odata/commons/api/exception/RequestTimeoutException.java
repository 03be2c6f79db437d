package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code RequestTimeoutException} extends
 * {@link AbstractException} and indicates that the
 * client did not produce a request within the time the server was prepared to wait.
 * <p>
 * This exception maps to HTTP status code
 * {@code 408 Request Timeout}.
 *
 * @see javax.ws.rs.core.Response.Status#REQUEST_TIMEOUT
 */
public class RequestTimeoutException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Falls back to the 408 reason phrase as the message.
     */
    public RequestTimeoutException() {
        this(Response.Status.REQUEST_TIMEOUT.getReasonPhrase());
    }

    public RequestTimeoutException(String message) {
        this(message, (Throwable) null, null);
    }

    /**
     * The message is taken from the cause, and is null when the cause is null.
     */
    public RequestTimeoutException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public RequestTimeoutException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public RequestTimeoutException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public RequestTimeoutException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    /**
     * Common target for the fault-carrying constructors; a null fault is allowed.
     */
    private RequestTimeoutException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    /**
     * Fixed at 408, matching Factory.getStatusCode.
     */
    public Response.Status getHttpStatus() {
        return Response.Status.REQUEST_TIMEOUT;
    }

    public static class Factory implements ExceptionFactory<RequestTimeoutException> {

        @Override
        public int getStatusCode() {
            return Response.Status.REQUEST_TIMEOUT.getStatusCode();
        }

        @Override
        public RequestTimeoutException createException(String message, String innerError) {
            return createException(message, null, innerError);
        }

        @Override
        public RequestTimeoutException createException(String message, AbstractFault fault, String innerError) {
            // Without a fault, populate receives a null stack trace and only the inner error.
            RequestTimeoutException exception = new RequestTimeoutException(message, fault);
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
