package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response.Status;

/**
 * Exception for HTTP 406 Not Acceptable. Its Factory is registered under 406 in ODataExceptions.
 */
public class NotAcceptableException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an instance with a default message. To set a custom message please use {@link #NotAcceptableException(String)}.
     */
    public NotAcceptableException() {
        this(Status.NOT_ACCEPTABLE.getReasonPhrase());
    }

    /**
     * @param message The additional detail message.
     */
    public NotAcceptableException(final String message) {
        // The cast makes the call resolve to (String, Throwable). An untyped null also matches
        // (String, AbstractFault) and would not compile.
        this(message, (Throwable) null);
    }

    /**
     * @param throwable The cause of this exception.
     */
    public NotAcceptableException(final Throwable throwable) {
        // With a null cause the message is null, and no NullPointerException occurs.
        this(throwable == null ? null : throwable.getMessage(), throwable);
    }

    /**
     * @param throwable The cause of this exception.
     * @param message   The additional detail message.
     */
    public NotAcceptableException(final String message, final Throwable throwable) {
        super(message, throwable, (AbstractFault) null);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param message The additional detail message.
     * @param fault   Fault received from external data service.
     */
    public NotAcceptableException(final String message, final AbstractFault fault) {
        this(message, null, fault);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param throwable Original exception.
     * @param fault     Fault received from external data service.
     */
    public NotAcceptableException(final Throwable throwable, final AbstractFault fault) {
        // The message stays null instead of being taken from the cause as the cause-only
        // constructor does.
        this(null, throwable, fault);
    }

    /**
     * @param message   The additional detail message.
     * @param throwable The cause of this exception.
     * @param fault     Fault received from external data service.
     */
    private NotAcceptableException(final String message, final Throwable throwable, final AbstractFault fault) {
        super(message, throwable, fault);
    }

    @Override
    public Status getHttpStatus() {
        return Status.NOT_ACCEPTABLE;
    }

    /**
     * A {@link ExceptionFactory} that constructs a {@link NotAcceptableException}.
     */
    public static class Factory implements ExceptionFactory<NotAcceptableException> {

        @Override
        public int getStatusCode() {
            // This value, 406, is the key ODataExceptions uses for this factory.
            return Status.NOT_ACCEPTABLE.getStatusCode();
        }

        @Override
        public NotAcceptableException createException(final String message, final String stackTrace) {
            return createException(message, null, stackTrace);
        }

        @Override
        public NotAcceptableException createException(final String message, final AbstractFault fault, final String stackTrace) {
            final NotAcceptableException ex = new NotAcceptableException(message, fault);
            // The fault's own stack trace precedes the given one. If there is no fault, the first
            // is null.
            ex.populate(fault != null ? fault.getStackTrace() : null, stackTrace);
            return ex;
        }
    }
}
