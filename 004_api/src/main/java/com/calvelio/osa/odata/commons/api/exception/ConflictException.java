/*
 * Defines the exception for 409 responses and a nested Factory producing it from a message, an
 * optional fault and an inner error. Each public constructor forwards to the private
 * three-argument one or straight to the superclass, so message, cause and fault always arrive
 * together. The exception and its Factory both report status 409.
 */
package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code ConflictException} extends
 * {@link AbstractException} and indicates that the
 * target resource could not be processed due to a conflict with the current
 * state of the resource.
 * <p>
 * This exception maps to HTTP status code
 * {@code 409 Conflict}.
 *
 * @see javax.ws.rs.core.Response.Status#CONFLICT
 */
public class ConflictException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public ConflictException() {
        // Without arguments the message defaults to the reason phrase "Conflict".
        this(Response.Status.CONFLICT.getReasonPhrase());
    }

    public ConflictException(String message) {
        this(message, (Throwable) null, null);
    }

    public ConflictException(Throwable cause) {
        // For a null cause the message is null; otherwise it is copied from the cause.
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public ConflictException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public ConflictException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public ConflictException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    private ConflictException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    public Response.Status getHttpStatus() {
        return Response.Status.CONFLICT;
    }

    public static class Factory implements ExceptionFactory<ConflictException> {

        @Override
        public int getStatusCode() {
            return Response.Status.CONFLICT.getStatusCode();
        }

        @Override
        public ConflictException createException(String message, String innerError) {
            // Delegates with a null fault, which leaves populate without a stack trace.
            return createException(message, null, innerError);
        }

        @Override
        public ConflictException createException(String message, AbstractFault fault, String innerError) {
            ConflictException exception = new ConflictException(message, fault);
            // The stack trace handed to populate comes from the fault, or is null when the fault
            // is absent.
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }

    }
}
