/*
 * Defines the exception for 417 responses and a nested Factory that builds it from a message, an
 * optional fault and an inner error string. Constructors narrow down to the private three-argument
 * form or call the superclass directly, so message, cause and fault reach AbstractException in a
 * single call. getHttpStatus and the Factory's getStatusCode both name status 417.
 */
package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code ExpectationFailedException} extends
 * {@link AbstractException} and indicates that the
 * expectation given in the request could not be met by the server.
 * <p>
 * This exception maps to HTTP status code
 * {@code 417 Expectation Failed}.
 *
 * @see javax.ws.rs.core.Response.Status#EXPECTATION_FAILED
 */
public class ExpectationFailedException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public ExpectationFailedException() {
        // The no-argument form uses the status reason phrase, "Expectation Failed", as its
        // message.
        this(Response.Status.EXPECTATION_FAILED.getReasonPhrase());
    }

    public ExpectationFailedException(String message) {
        this(message, (Throwable) null, null);
    }

    public ExpectationFailedException(Throwable cause) {
        // A missing cause gives a null message; a present cause lends its own message.
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public ExpectationFailedException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public ExpectationFailedException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public ExpectationFailedException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    private ExpectationFailedException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    public Response.Status getHttpStatus() {
        return Response.Status.EXPECTATION_FAILED;
    }

    public static class Factory implements ExceptionFactory<ExpectationFailedException> {

        @Override
        public int getStatusCode() {
            return Response.Status.EXPECTATION_FAILED.getStatusCode();
        }

        @Override
        public ExpectationFailedException createException(String message, String innerError) {
            // Forwards with a null fault, so no stack trace reaches populate.
            return createException(message, null, innerError);
        }

        @Override
        public ExpectationFailedException createException(String message, AbstractFault fault, String innerError) {
            ExpectationFailedException exception = new ExpectationFailedException(message, fault);
            // The fault's stack trace, or null without a fault, is passed to populate along with
            // the inner error.
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
