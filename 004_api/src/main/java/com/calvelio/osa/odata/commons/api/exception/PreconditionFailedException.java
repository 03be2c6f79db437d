package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code PreconditionFailedException} extends
 * {@link AbstractException} and indicates that the
 * precondition given in the request headers evaluated to false on the server.
 * <p>
 * This exception maps to HTTP status code
 * {@code 412 Precondition Failed}.
 *
 * @see javax.ws.rs.core.Response.Status#PRECONDITION_FAILED
 */
public class PreconditionFailedException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Falls back to the 412 reason phrase as the message.
     */
    public PreconditionFailedException() {
        this(Response.Status.PRECONDITION_FAILED.getReasonPhrase());
    }

    public PreconditionFailedException(String message) {
        this(message, (Throwable) null, null);
    }

    /**
     * The message is taken from the cause, and is null when the cause is null.
     */
    public PreconditionFailedException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public PreconditionFailedException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public PreconditionFailedException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public PreconditionFailedException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    /**
     * Common target for the fault-carrying constructors; a null fault is allowed.
     */
    private PreconditionFailedException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    /**
     * Fixed at 412, matching Factory.getStatusCode.
     */
    public Response.Status getHttpStatus() {
        return Response.Status.PRECONDITION_FAILED;
    }

    public static class Factory implements ExceptionFactory<PreconditionFailedException> {

        @Override
        public int getStatusCode() {
            return Response.Status.PRECONDITION_FAILED.getStatusCode();
        }

        @Override
        public PreconditionFailedException createException(String message, String innerError) {
            return createException(message, null, innerError);
        }

        @Override
        public PreconditionFailedException createException(String message, AbstractFault fault, String innerError) {
            // Without a fault, populate receives a null stack trace and only the inner error.
            PreconditionFailedException exception = new PreconditionFailedException(message, fault);
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
