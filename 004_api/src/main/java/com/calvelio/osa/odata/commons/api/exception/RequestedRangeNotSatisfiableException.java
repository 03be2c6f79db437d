/*
 * Represents an HTTP 416 failure as an unchecked AbstractException that can also carry a fault,
 * the fault's stack trace and an inner error text. Each public constructor fills the missing
 * message, cause or fault with null and passes them on to the super constructor. The nested
 * Factory builds instances from a message, an optional fault and inner error text, and reports 416
 * as a plain int.
 */
package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code RequestedRangeNotSatisfiableException} extends
 * {@link AbstractException} and indicates that the
 * range given in the request cannot be satisfied by the resource.
 * <p>
 * This exception maps to HTTP status code
 * {@code 416 Requested Range Not Satisfiable}.
 *
 * @see javax.ws.rs.core.Response.Status#REQUESTED_RANGE_NOT_SATISFIABLE
 */
public class RequestedRangeNotSatisfiableException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Falls back to the 416 reason phrase as the message.
     */
    public RequestedRangeNotSatisfiableException() {
        this(Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE.getReasonPhrase());
    }

    public RequestedRangeNotSatisfiableException(String message) {
        this(message, (Throwable) null, null);
    }

    public RequestedRangeNotSatisfiableException(Throwable cause) {
        // A null cause gives a null message instead of a NullPointerException; otherwise the
        // cause's own message is reused.
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public RequestedRangeNotSatisfiableException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public RequestedRangeNotSatisfiableException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public RequestedRangeNotSatisfiableException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    private RequestedRangeNotSatisfiableException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    /**
     * Fixed at 416, matching Factory.getStatusCode.
     */
    public Response.Status getHttpStatus() {
        return Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE;
    }

    /**
     * The numeric code from getStatusCode and the enum from getHttpStatus name the same 416
     * status.
     */
    public static class Factory implements ExceptionFactory<RequestedRangeNotSatisfiableException> {

        @Override
        public int getStatusCode() {
            return Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE.getStatusCode();
        }

        @Override
        public RequestedRangeNotSatisfiableException createException(String message, String innerError) {
            // Passes a null fault, so the exception has no fault and its stack trace is stored as
            // null.
            return createException(message, null, innerError);
        }

        @Override
        public RequestedRangeNotSatisfiableException createException(String message, AbstractFault fault, String innerError) {
            // Built with the message and fault only; the stack trace and inner error are set
            // afterwards, since the constructors do not take them.
            RequestedRangeNotSatisfiableException exception = new RequestedRangeNotSatisfiableException(message, fault);
            // populate fills the fields the constructor leaves empty; without a fault there is no
            // stack trace to copy, so null is stored and innerError is still kept.
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
