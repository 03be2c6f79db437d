package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response.Status;

/**
 * Exception for HTTP 505 HTTP Version Not Supported. Its Factory is registered under 505 in
 * ODataExceptions.
 */
public class HttpVersionNotSupportedException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an instance with a default message. To set a custom message please use {@link #HttpVersionNotSupportedException(String)}.
     */
    public HttpVersionNotSupportedException() {
        this(Status.HTTP_VERSION_NOT_SUPPORTED.getReasonPhrase());
    }

    /**
     * @param message The additional detail message.
     */
    public HttpVersionNotSupportedException(final String message) {
        // The cast is needed because null fits both the (String, Throwable) and the (String,
        // AbstractFault) constructors. Without it the call is ambiguous.
        this(message, (Throwable) null);
    }

    /**
     * @param throwable The cause of this exception.
     */
    public HttpVersionNotSupportedException(final Throwable throwable) {
        // A null cause yields a null message rather than a NullPointerException.
        this(throwable == null ? null : throwable.getMessage(), throwable);
    }

    /**
     * @param throwable The cause of this exception.
     * @param message   The additional detail message.
     */
    public HttpVersionNotSupportedException(final String message, final Throwable throwable) {
        super(message, throwable, (AbstractFault) null);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param message The additional detail message.
     * @param fault   Fault received from external data service.
     */
    public HttpVersionNotSupportedException(final String message, final AbstractFault fault) {
        this(message, null, fault);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param throwable Original exception.
     * @param fault     Fault received from external data service.
     */
    public HttpVersionNotSupportedException(final Throwable throwable, final AbstractFault fault) {
        // The message stays null here. It is not copied from the cause as in the cause-only
        // constructor.
        this(null, throwable, fault);
    }

    /**
     * @param message   The additional detail message.
     * @param throwable The cause of this exception.
     * @param fault     Fault received from external data service.
     */
    private HttpVersionNotSupportedException(final String message, final Throwable throwable, final AbstractFault fault) {
        super(message, throwable, fault);
    }

    @Override
    public Status getHttpStatus() {
        return Status.HTTP_VERSION_NOT_SUPPORTED;
    }

    /**
     * A {@link ExceptionFactory} that constructs a {@link HttpVersionNotSupportedException}.
     */
    public static class Factory implements ExceptionFactory<HttpVersionNotSupportedException> {

        @Override
        public int getStatusCode() {
            // This value, 505, is the key ODataExceptions maps this factory under.
            return Status.HTTP_VERSION_NOT_SUPPORTED.getStatusCode();
        }

        @Override
        public HttpVersionNotSupportedException createException(final String message, final String stackTrace) {
            return createException(message, null, stackTrace);
        }

        @Override
        public HttpVersionNotSupportedException createException(final String message, final AbstractFault fault,
                final String stackTrace) {
            final HttpVersionNotSupportedException ex = new HttpVersionNotSupportedException(message, fault);
            // The fault's stack trace is passed before the given one. A missing fault contributes
            // null.
            ex.populate(fault != null ? fault.getStackTrace() : null, stackTrace);
            return ex;
        }
    }
}
