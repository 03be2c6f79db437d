package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response.Status;

/**
 * Exception for HTTP 405 Method Not Allowed. Its Factory is registered under 405 in
 * ODataExceptions.
 */
public class MethodNotAllowedException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an instance with a default message. To set a custom message please use {@link #MethodNotAllowedException(String)}.
     */
    public MethodNotAllowedException() {
        this(Status.METHOD_NOT_ALLOWED.getReasonPhrase());
    }

    /**
     * @param message The additional detail message.
     */
    public MethodNotAllowedException(final String message) {
        // The cast disambiguates: null alone would fit both the Throwable and the AbstractFault
        // two-argument constructors.
        this(message, (Throwable) null);
    }

    /**
     * @param throwable The cause of this exception.
     */
    public MethodNotAllowedException(final Throwable throwable) {
        // A null cause produces a null message instead of throwing NullPointerException.
        this(throwable == null ? null : throwable.getMessage(), throwable);
    }

    /**
     * @param throwable The cause of this exception.
     * @param message   The additional detail message.
     */
    public MethodNotAllowedException(final String message, final Throwable throwable) {
        super(message, throwable, (AbstractFault) null);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param message The additional detail message.
     * @param fault   Fault received from external data service.
     */
    public MethodNotAllowedException(final String message, final AbstractFault fault) {
        this(message, null, fault);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param throwable Original exception.
     * @param fault     Fault received from external data service.
     */
    public MethodNotAllowedException(final Throwable throwable, final AbstractFault fault) {
        // The message remains null. Unlike the cause-only constructor, the cause's message is not
        // used.
        this(null, throwable, fault);
    }

    /**
     * @param message   The additional detail message.
     * @param throwable The cause of this exception.
     * @param fault     Fault received from external data service.
     */
    private MethodNotAllowedException(final String message, final Throwable throwable, final AbstractFault fault) {
        super(message, throwable, fault);
    }

    @Override
    public Status getHttpStatus() {
        return Status.METHOD_NOT_ALLOWED;
    }

    /**
     * A {@link ExceptionFactory} that constructs a {@link MethodNotAllowedException}.
     */
    public static class Factory implements ExceptionFactory<MethodNotAllowedException> {

        @Override
        public int getStatusCode() {
            // ODataExceptions keys this factory by this value, 405.
            return Status.METHOD_NOT_ALLOWED.getStatusCode();
        }

        @Override
        public MethodNotAllowedException createException(final String message, final String stackTrace) {
            return createException(message, null, stackTrace);
        }

        @Override
        public MethodNotAllowedException createException(final String message, final AbstractFault fault, final String stackTrace) {
            final MethodNotAllowedException ex = new MethodNotAllowedException(message, fault);
            // The fault's stack trace is handed over first and the given string second. A null
            // fault gives null for the first.
            ex.populate(fault != null ? fault.getStackTrace() : null, stackTrace);
            return ex;
        }
    }
}
