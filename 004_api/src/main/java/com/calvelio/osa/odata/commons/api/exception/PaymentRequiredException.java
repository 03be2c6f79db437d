package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response.Status;

public class PaymentRequiredException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an instance with a default message. To set a custom message please use {@link #PaymentRequiredException(String)}.
     */
    public PaymentRequiredException() {
        this(Status.PAYMENT_REQUIRED.getReasonPhrase());
    }

    /**
     * @param message The additional detail message.
     */
    public PaymentRequiredException(final String message) {
        this(message, (Throwable) null);
    }

    /**
     * @param throwable The cause of this exception.
     */
    public PaymentRequiredException(final Throwable throwable) {
        this(throwable == null ? null : throwable.getMessage(), throwable);
    }

    /**
     * @param throwable The cause of this exception.
     * @param message   The additional detail message.
     */
    public PaymentRequiredException(final String message, final Throwable throwable) {
        super(message, throwable, (AbstractFault) null);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param message The additional detail message.
     * @param fault   Fault received from external data service.
     */
    public PaymentRequiredException(final String message, final AbstractFault fault) {
        this(message, null, fault);
    }

    /**
     * Constructs an instance with fault propagated from OData protocol.
     *
     * @param throwable Original exception.
     * @param fault     Fault received from external data service.
     */
    public PaymentRequiredException(final Throwable throwable, final AbstractFault fault) {
        this(null, throwable, fault);
    }

    /**
     * @param message   The additional detail message.
     * @param throwable The cause of this exception.
     * @param fault     Fault received from external data service.
     */
    private PaymentRequiredException(final String message, final Throwable throwable, final AbstractFault fault) {
        super(message, throwable, fault);
    }

    @Override
    public Status getHttpStatus() {
        return Status.PAYMENT_REQUIRED;
    }

    /**
     * A {@link ExceptionFactory} that constructs a {@link PaymentRequiredException}.
     */
    public static class Factory implements ExceptionFactory<PaymentRequiredException> {

        @Override
        public int getStatusCode() {
            return Status.PAYMENT_REQUIRED.getStatusCode();
        }

        @Override
        public PaymentRequiredException createException(final String message, final String stackTrace) {
            return createException(message, null, stackTrace);
        }

        @Override
        public PaymentRequiredException createException(final String message, final AbstractFault fault, final String stackTrace) {
            final PaymentRequiredException ex = new PaymentRequiredException(message, fault);
            ex.populate(fault != null ? fault.getStackTrace() : null, stackTrace);
            return ex;
        }
    }
}
