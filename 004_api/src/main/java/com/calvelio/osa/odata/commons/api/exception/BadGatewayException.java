/*
 * Defines the exception for 502 responses and a nested Factory that builds it from a message, an
 * optional fault and an inner error string. Every constructor ends in the superclass's
 * three-argument constructor, either directly or through the private one, so message, cause and
 * fault are set in one place. getHttpStatus and Factory.getStatusCode report the same 502 status.
 */
package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code BadGatewayException} extends
 * {@link AbstractException} and indicates that the
 * server encountered an error while receiving the responce from upstrem server.
 * <p>
 * This exception maps to HTTP status code
 * {@code 502 Bad gateway}.
 *
 * @see javax.ws.rs.core.Response.Status#BAD_GATEWAY
 */
public class BadGatewayException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public BadGatewayException() {
        // With no arguments the message is the status's standard reason phrase, "Bad Gateway".
        this(Response.Status.BAD_GATEWAY.getReasonPhrase());
    }

    public BadGatewayException(String message) {
        this(message, (Throwable) null, null);
    }

    public BadGatewayException(Throwable cause) {
        // A null cause yields a null message instead of a NullPointerException; otherwise the
        // cause's own message is reused.
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public BadGatewayException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public BadGatewayException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public BadGatewayException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    private BadGatewayException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    public Response.Status getHttpStatus() {
        return Response.Status.BAD_GATEWAY;
    }

    public static class Factory implements ExceptionFactory<BadGatewayException> {

        @Override
        public int getStatusCode() {
            return Response.Status.BAD_GATEWAY.getStatusCode();
        }

        @Override
        public BadGatewayException createException(String message, String innerError) {
            return createException(message, null, innerError);
        }

        @Override
        public BadGatewayException createException(String message, AbstractFault fault, String innerError) {
            BadGatewayException exception = new BadGatewayException(message, fault);
            // The fault's stack trace, or null when no fault is given, goes to populate together
            // with the inner error.
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }

    }
}
