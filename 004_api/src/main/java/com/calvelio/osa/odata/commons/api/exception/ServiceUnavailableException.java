/*
 * Represents an HTTP 503 failure as an unchecked AbstractException that may hold a fault, its
 * stack trace and an inner error. Public constructors default whatever is not given to null and
 * hand message, cause and fault on to the super constructor. The nested Factory creates instances
 * from a message, an optional fault and inner error text, and reports 503 as its int code.
 */
package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code ServiceUnavailableException} extends
 * {@link AbstractException} and indicates that the
 * server is temporarily unable to handle the request.
 * <p>
 * This exception maps to HTTP status code
 * {@code 503 Service Unavailable}.
 *
 * @see javax.ws.rs.core.Response.Status#SERVICE_UNAVAILABLE
 */
public class ServiceUnavailableException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Falls back to the 503 reason phrase as the message.
     */
    public ServiceUnavailableException() {
        this(Response.Status.SERVICE_UNAVAILABLE.getReasonPhrase());
    }

    public ServiceUnavailableException(String message) {
        this(message, (Throwable) null, null);
    }

    public ServiceUnavailableException(Throwable cause) {
        // Guards against a null cause: the message is null then; otherwise it is the cause's
        // message.
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public ServiceUnavailableException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public ServiceUnavailableException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public ServiceUnavailableException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    private ServiceUnavailableException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    /**
     * Fixed at 503, matching Factory.getStatusCode.
     */
    public Response.Status getHttpStatus() {
        return Response.Status.SERVICE_UNAVAILABLE;
    }

    public static class Factory implements ExceptionFactory<ServiceUnavailableException> {

        @Override
        public int getStatusCode() {
            // Same status as getHttpStatus, given as the int 503.
            return Response.Status.SERVICE_UNAVAILABLE.getStatusCode();
        }

        @Override
        public ServiceUnavailableException createException(String message, String innerError) {
            // Delegates with a null fault, so the stack trace stored by the other overload is
            // null.
            return createException(message, null, innerError);
        }

        @Override
        public ServiceUnavailableException createException(String message, AbstractFault fault, String innerError) {
            ServiceUnavailableException exception = new ServiceUnavailableException(message, fault);
            // Must follow construction, since only populate sets the stack trace and inner error;
            // a missing fault leaves the stack trace null.
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
