package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response.Status;

/**
 * Exception for HTTP 404 Not Found. Its Factory is registered under 404 in ODataExceptions.
 */
public class NotFoundException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an instance with a default message. To set a custom message please use {@link #NotFoundException(String)}.
     */
    public NotFoundException() {
        this(Status.NOT_FOUND.getReasonPhrase());
    }

    /**
     * @param message The additional detail message.
     */
    public NotFoundException(final String message) {
        // The cast selects (String, Throwable). Null alone would also match (String,
        // AbstractFault) and be ambiguous.
        this(message, (Throwable) null);
    }

    /**
     * @param throwable The cause of this exception.
     */
    public NotFoundException(final Throwable throwable) {
        // If the cause is null, so is the message, and no NullPointerException is thrown.
        this(throwable == null ? null : throwable.getMessage(), throwable);
    }

    /**
     * @param throwable The cause of this exception.
     * @param message   The additional detail message.
     */
    public NotFoundException(final String message, final Throwable throwable) {
        super(message, throwable, (AbstractFault) null);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param message The additional detail message.
     * @param fault   Fault received from external data service.
     */
    public NotFoundException(final String message, final AbstractFault fault) {
        this(message, null, fault);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param throwable Original exception.
     * @param fault     Fault received from external data service.
     */
    public NotFoundException(final Throwable throwable, final AbstractFault fault) {
        // The message is left null rather than copied from the cause.
        this(null, throwable, fault);
    }

    /**
     * @param message   The additional detail message.
     * @param throwable The cause of this exception.
     * @param fault     Fault received from external data service.
     */
    private NotFoundException(final String message, final Throwable throwable, final AbstractFault fault) {
        super(message, throwable, fault);
    }

    @Override
    public Status getHttpStatus() {
        return Status.NOT_FOUND;
    }

    /**
     * A {@link ExceptionFactory} that constructs a {@link NotFoundException}.
     */
    public static class Factory implements ExceptionFactory<NotFoundException> {

        @Override
        public int getStatusCode() {
            // ODataExceptions maps this factory under 404, the value returned here.
            return Status.NOT_FOUND.getStatusCode();
        }

        @Override
        public NotFoundException createException(final String message, final String stackTrace) {
            return createException(message, null, stackTrace);
        }

        @Override
        public NotFoundException createException(final String message, final AbstractFault fault, final String stackTrace) {
            final NotFoundException ex = new NotFoundException(message, fault);
            // The fault's stack trace is passed ahead of the given one. With no fault the first is
            // null.
            ex.populate(fault != null ? fault.getStackTrace() : null, stackTrace);
            return ex;
        }
    }
}
