package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response.Status;

/**
 * Exception for HTTP 410 Gone. Its Factory is registered under 410 in ODataExceptions.
 */
public class GoneException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an instance with a default message. To set a custom message please use {@link #GoneException(String)}.
     */
    public GoneException() {
        this(Status.GONE.getReasonPhrase());
    }

    /**
     * @param message The additional detail message.
     */
    public GoneException(final String message) {
        // The cast selects the (String, Throwable) constructor. A bare null would also match the
        // (String, AbstractFault) one and would not compile.
        this(message, (Throwable) null);
    }

    /**
     * @param throwable The cause of this exception.
     */
    public GoneException(final Throwable throwable) {
        // A null cause gives a null message instead of a NullPointerException.
        this(throwable == null ? null : throwable.getMessage(), throwable);
    }

    /**
     * @param throwable The cause of this exception.
     * @param message   The additional detail message.
     */
    public GoneException(final String message, final Throwable throwable) {
        super(message, throwable, (AbstractFault) null);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param message The additional detail message.
     * @param fault   Fault received from external data service.
     */
    public GoneException(final String message, final AbstractFault fault) {
        this(message, null, fault);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param throwable Original exception.
     * @param fault     Fault received from external data service.
     */
    public GoneException(final Throwable throwable, final AbstractFault fault) {
        // Unlike the cause-only constructor, this leaves the message null rather than copying it
        // from the cause.
        this(null, throwable, fault);
    }

    /**
     * @param message   The additional detail message.
     * @param throwable The cause of this exception.
     * @param fault     Fault received from external data service.
     */
    private GoneException(final String message, final Throwable throwable, final AbstractFault fault) {
        super(message, throwable, fault);
    }

    @Override
    public Status getHttpStatus() {
        return Status.GONE;
    }

    /**
     * A {@link ExceptionFactory} that constructs a {@link GoneException}.
     */
    public static class Factory implements ExceptionFactory<GoneException> {

        @Override
        public int getStatusCode() {
            // ODataExceptions uses this value, 410, as the map key for this factory.
            return Status.GONE.getStatusCode();
        }

        @Override
        public GoneException createException(final String message, final String stackTrace) {
            return createException(message, null, stackTrace);
        }

        @Override
        public GoneException createException(final String message, final AbstractFault fault, final String stackTrace) {
            final GoneException ex = new GoneException(message, fault);
            // The fault's own stack trace goes first and the given one second. With no fault, the
            // first is null.
            ex.populate(fault != null ? fault.getStackTrace() : null, stackTrace);
            return ex;
        }
    }
}
