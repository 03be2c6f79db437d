package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response.Status;

/**
 * Exception for HTTP 204 No Content, a success code thrown as an exception. Its Factory is
 * registered under 204.
 */
public class NoContentException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an instance with a default message. To set a custom message please use {@link #NoContentException(String)}.
     */
    public NoContentException() {
        this(Status.NO_CONTENT.getReasonPhrase());
    }

    /**
     * @param message The additional detail message.
     */
    public NoContentException(final String message) {
        // The cast picks the (String, Throwable) constructor. Without it, null also fits (String,
        // AbstractFault) and the call is ambiguous.
        this(message, (Throwable) null);
    }

    /**
     * @param throwable The cause of this exception.
     */
    public NoContentException(final Throwable throwable) {
        // A null cause leads to a null message, not a NullPointerException.
        this(throwable == null ? null : throwable.getMessage(), throwable);
    }

    /**
     * @param throwable The cause of this exception.
     * @param message   The additional detail message.
     */
    public NoContentException(final String message, final Throwable throwable) {
        super(message, throwable, (AbstractFault) null);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param message The additional detail message.
     * @param fault   Fault received from external data service.
     */
    public NoContentException(final String message, final AbstractFault fault) {
        this(message, null, fault);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param throwable Original exception.
     * @param fault     Fault received from external data service.
     */
    public NoContentException(final Throwable throwable, final AbstractFault fault) {
        // The message is null here. It is not derived from the cause.
        this(null, throwable, fault);
    }

    /**
     * @param message   The additional detail message.
     * @param throwable The cause of this exception.
     * @param fault     Fault received from external data service.
     */
    private NoContentException(final String message, final Throwable throwable, final AbstractFault fault) {
        super(message, throwable, fault);
    }

    @Override
    public Status getHttpStatus() {
        return Status.NO_CONTENT;
    }

    /**
     * A {@link ExceptionFactory} that constructs a {@link NoContentException}.
     */
    public static class Factory implements ExceptionFactory<NoContentException> {

        @Override
        public int getStatusCode() {
            // ODataExceptions stores this factory under 204, the value returned here.
            return Status.NO_CONTENT.getStatusCode();
        }

        @Override
        public NoContentException createException(final String message, final String stackTrace) {
            return createException(message, null, stackTrace);
        }

        @Override
        public NoContentException createException(final String message, final AbstractFault fault, final String stackTrace) {
            final NoContentException ex = new NoContentException(message, fault);
            // The fault's stack trace comes first, then the given one. With no fault the first is
            // null.
            ex.populate(fault != null ? fault.getStackTrace() : null, stackTrace);
            return ex;
        }
    }
}
