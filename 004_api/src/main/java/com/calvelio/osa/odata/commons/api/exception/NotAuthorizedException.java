package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response.Status;

/**
 * Despite the name, this maps to HTTP 401 Unauthorized. Its Factory is registered under 401 in
 * ODataExceptions.
 */
public class NotAuthorizedException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an instance with a default message. To set a custom message please use {@link #NotAuthorizedException(String)}.
     */
    public NotAuthorizedException() {
        this(Status.UNAUTHORIZED.getReasonPhrase());
    }

    /**
     * @param message The additional detail message.
     */
    public NotAuthorizedException(final String message) {
        // The cast resolves the overload to (String, Throwable). A bare null would also fit
        // (String, AbstractFault).
        this(message, (Throwable) null);
    }

    /**
     * @param throwable The cause of this exception.
     */
    public NotAuthorizedException(final Throwable throwable) {
        // A null cause results in a null message rather than a NullPointerException.
        this(throwable == null ? null : throwable.getMessage(), throwable);
    }

    /**
     * @param throwable The cause of this exception.
     * @param message   The additional detail message.
     */
    public NotAuthorizedException(final String message, final Throwable throwable) {
        super(message, throwable, (AbstractFault) null);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param message The additional detail message.
     * @param fault   Fault received from external data service.
     */
    public NotAuthorizedException(final String message, final AbstractFault fault) {
        this(message, null, fault);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param throwable Original exception.
     * @param fault     Fault received from external data service.
     */
    public NotAuthorizedException(final Throwable throwable, final AbstractFault fault) {
        // Here the message is null. The cause's message is not copied.
        this(null, throwable, fault);
    }

    /**
     * @param message   The additional detail message.
     * @param throwable The cause of this exception.
     * @param fault     Fault received from external data service.
     */
    private NotAuthorizedException(final String message, final Throwable throwable, final AbstractFault fault) {
        super(message, throwable, fault);
    }

    @Override
    public Status getHttpStatus() {
        return Status.UNAUTHORIZED;
    }

    /**
     * A {@link ExceptionFactory} that constructs a {@link NotAuthorizedException}.
     */
    public static class Factory implements ExceptionFactory<NotAuthorizedException> {

        @Override
        public int getStatusCode() {
            // ODataExceptions keys this factory by 401, so a 401 response yields
            // NotAuthorizedException.
            return Status.UNAUTHORIZED.getStatusCode();
        }

        @Override
        public NotAuthorizedException createException(final String message, final String stackTrace) {
            return createException(message, null, stackTrace);
        }

        @Override
        public NotAuthorizedException createException(final String message, final AbstractFault fault, final String stackTrace) {
            final NotAuthorizedException ex = new NotAuthorizedException(message, fault);
            // Fault stack trace first, supplied stack trace second. A null fault gives null for
            // the first.
            ex.populate(fault != null ? fault.getStackTrace() : null, stackTrace);
            return ex;
        }
    }
}
