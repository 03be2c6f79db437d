package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response.Status;

/**
 * Exception for HTTP 501 Not Implemented. Its Factory is registered under 501 in ODataExceptions.
 */
public class NotImplementedException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an instance with a default message. To set a custom message please use {@link #NotImplementedException(String)}.
     */
    public NotImplementedException() {
        this(Status.NOT_IMPLEMENTED.getReasonPhrase());
    }

    /**
     * @param message The additional detail message.
     */
    public NotImplementedException(final String message) {
        // The cast is required because null matches both the (String, Throwable) and the (String,
        // AbstractFault) constructors.
        this(message, (Throwable) null);
    }

    /**
     * @param throwable The cause of this exception.
     */
    public NotImplementedException(final Throwable throwable) {
        // A null cause gives a null message, avoiding a NullPointerException.
        this(throwable == null ? null : throwable.getMessage(), throwable);
    }

    /**
     * @param throwable The cause of this exception.
     * @param message   The additional detail message.
     */
    public NotImplementedException(final String message, final Throwable throwable) {
        super(message, throwable, (AbstractFault) null);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param message The additional detail message.
     * @param fault   Fault received from external data service.
     */
    public NotImplementedException(final String message, final AbstractFault fault) {
        this(message, null, fault);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param throwable Original exception.
     * @param fault     Fault received from external data service.
     */
    public NotImplementedException(final Throwable throwable, final AbstractFault fault) {
        // Message is null here. Only the cause-only constructor reuses the cause's message.
        this(null, throwable, fault);
    }

    /**
     * @param message   The additional detail message.
     * @param throwable The cause of this exception.
     * @param fault     Fault received from external data service.
     */
    private NotImplementedException(final String message, final Throwable throwable, final AbstractFault fault) {
        super(message, throwable, fault);
    }

    @Override
    public Status getHttpStatus() {
        return Status.NOT_IMPLEMENTED;
    }

    /**
     * A {@link ExceptionFactory} that constructs a {@link NotImplementedException}.
     */
    public static class Factory implements ExceptionFactory<NotImplementedException> {

        @Override
        public int getStatusCode() {
            // This value, 501, is the key under which ODataExceptions registers this factory.
            return Status.NOT_IMPLEMENTED.getStatusCode();
        }

        @Override
        public NotImplementedException createException(final String message, final String stackTrace) {
            return createException(message, null, stackTrace);
        }

        @Override
        public NotImplementedException createException(final String message, final AbstractFault fault, final String stackTrace) {
            final NotImplementedException ex = new NotImplementedException(message, fault);
            // The fault's own stack trace is given first and the supplied one second. A missing
            // fault passes null first.
            ex.populate(fault != null ? fault.getStackTrace() : null, stackTrace);
            return ex;
        }
    }
}
