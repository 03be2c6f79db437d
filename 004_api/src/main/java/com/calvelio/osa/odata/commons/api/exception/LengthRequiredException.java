package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response.Status;

/**
 * Exception for HTTP 411 Length Required. Its Factory is registered under 411 in ODataExceptions.
 */
public class LengthRequiredException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an instance with a default message. To set a custom message please use {@link #LengthRequiredException(String)}.
     */
    public LengthRequiredException() {
        this(Status.LENGTH_REQUIRED.getReasonPhrase());
    }

    /**
     * @param message The additional detail message.
     */
    public LengthRequiredException(final String message) {
        // The cast chooses the (String, Throwable) overload. Plain null would also match (String,
        // AbstractFault) and fail to compile.
        this(message, (Throwable) null);
    }

    /**
     * @param throwable The cause of this exception.
     */
    public LengthRequiredException(final Throwable throwable) {
        // When the cause is null the message is null too, with no NullPointerException.
        this(throwable == null ? null : throwable.getMessage(), throwable);
    }

    /**
     * @param throwable The cause of this exception.
     * @param message   The additional detail message.
     */
    public LengthRequiredException(final String message, final Throwable throwable) {
        super(message, throwable, (AbstractFault) null);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param message The additional detail message.
     * @param fault   Fault received from external data service.
     */
    public LengthRequiredException(final String message, final AbstractFault fault) {
        this(message, null, fault);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param throwable Original exception.
     * @param fault     Fault received from external data service.
     */
    public LengthRequiredException(final Throwable throwable, final AbstractFault fault) {
        // The message is left null. Only the cause-only constructor copies the cause's message.
        this(null, throwable, fault);
    }

    /**
     * @param message   The additional detail message.
     * @param throwable The cause of this exception.
     * @param fault     Fault received from external data service.
     */
    private LengthRequiredException(final String message, final Throwable throwable, final AbstractFault fault) {
        super(message, throwable, fault);
    }

    @Override
    public Status getHttpStatus() {
        return Status.LENGTH_REQUIRED;
    }

    /**
     * A {@link ExceptionFactory} that constructs a {@link LengthRequiredException}.
     */
    public static class Factory implements ExceptionFactory<LengthRequiredException> {

        @Override
        public int getStatusCode() {
            // ODataExceptions registers this factory under this code, 411.
            return Status.LENGTH_REQUIRED.getStatusCode();
        }

        @Override
        public LengthRequiredException createException(final String message, final String stackTrace) {
            return createException(message, null, stackTrace);
        }

        @Override
        public LengthRequiredException createException(final String message, final AbstractFault fault, final String stackTrace) {
            final LengthRequiredException ex = new LengthRequiredException(message, fault);
            // First the fault's stack trace, then the supplied one. Without a fault, the first is
            // null.
            ex.populate(fault != null ? fault.getStackTrace() : null, stackTrace);
            return ex;
        }
    }
}
