/*
 * Defines the exception for 504 responses and a nested Factory that builds it from a message, an
 * optional fault and an inner error string. Each constructor reaches AbstractException's
 * three-argument constructor, either directly or through the private one, so message, cause and
 * fault are set together. getHttpStatus and Factory.getStatusCode both report status 504.
 */
package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code GatewayTimeoutException} extends
 * {@link AbstractException} and indicates that the server did not receive a timely response from the upstream server while attempting to deliver the
 * requested service.
 * <p>
 * This exception maps to HTTP status code
 * {@code 504 Gateway Timeout}.
 *
 * @see javax.ws.rs.core.Response.Status#GATEWAY_TIMEOUT
 */
public class GatewayTimeoutException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public GatewayTimeoutException() {
        // The default message is the status reason phrase, "Gateway Timeout".
        this(Response.Status.GATEWAY_TIMEOUT.getReasonPhrase());
    }

    public GatewayTimeoutException(String message) {
        this(message, (Throwable) null, null);
    }

    public GatewayTimeoutException(Throwable cause) {
        // A null cause leaves the message null; otherwise the cause's message is reused as the
        // exception message.
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public GatewayTimeoutException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public GatewayTimeoutException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public GatewayTimeoutException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    private GatewayTimeoutException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    public Response.Status getHttpStatus() {
        return Response.Status.GATEWAY_TIMEOUT;
    }

    public static class Factory implements ExceptionFactory<GatewayTimeoutException> {

        @Override
        public int getStatusCode() {
            return Response.Status.GATEWAY_TIMEOUT.getStatusCode();
        }

        @Override
        public GatewayTimeoutException createException(String message, String innerError) {
            // Passes a null fault through, so the stack trace handed to populate is null.
            return createException(message, null, innerError);
        }

        @Override
        public GatewayTimeoutException createException(String message, AbstractFault fault, String innerError) {
            GatewayTimeoutException exception = new GatewayTimeoutException(message, fault);
            // The stack trace for populate comes from the fault when present and is null
            // otherwise, alongside the inner error.
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
