package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code RequestUriTooLongException} extends
 * {@link AbstractException} and indicates that the
 * request URI is longer than the server is willing to interpret.
 * <p>
 * This exception maps to HTTP status code
 * {@code 414 Request-URI Too Long}.
 *
 * @see javax.ws.rs.core.Response.Status#REQUEST_URI_TOO_LONG
 */
public class RequestUriTooLongException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Falls back to the 414 reason phrase as the message.
     */
    public RequestUriTooLongException() {
        this(Response.Status.REQUEST_URI_TOO_LONG.getReasonPhrase());
    }

    public RequestUriTooLongException(String message) {
        this(message, (Throwable) null, null);
    }

    /**
     * The message is taken from the cause, and is null when the cause is null.
     */
    public RequestUriTooLongException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public RequestUriTooLongException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public RequestUriTooLongException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public RequestUriTooLongException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    /**
     * Common target for the fault-carrying constructors; a null fault is allowed.
     */
    private RequestUriTooLongException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    /**
     * Fixed at 414, matching Factory.getStatusCode.
     */
    public Response.Status getHttpStatus() {
        return Response.Status.REQUEST_URI_TOO_LONG;
    }

    public static class Factory implements ExceptionFactory<RequestUriTooLongException> {

        @Override
        public int getStatusCode() {
            return Response.Status.REQUEST_URI_TOO_LONG.getStatusCode();
        }

        @Override
        public RequestUriTooLongException createException(String message, String innerError) {
            return createException(message, null, innerError);
        }

        @Override
        public RequestUriTooLongException createException(String message, AbstractFault fault, String innerError) {
            // Without a fault, populate receives a null stack trace and only the inner error.
            RequestUriTooLongException exception = new RequestUriTooLongException(message, fault);
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
