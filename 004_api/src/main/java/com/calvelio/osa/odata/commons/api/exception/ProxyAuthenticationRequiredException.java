package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code ProxyAuthenticationRequiredException} extends
 * {@link AbstractException} and indicates that the
 * client must first authenticate itself with the proxy.
 * <p>
 * This exception maps to HTTP status code
 * {@code 407 Proxy Authentication Required}.
 *
 * @see javax.ws.rs.core.Response.Status#PROXY_AUTHENTICATION_REQUIRED
 */
public class ProxyAuthenticationRequiredException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Falls back to the 407 reason phrase as the message.
     */
    public ProxyAuthenticationRequiredException() {
        this(Response.Status.PROXY_AUTHENTICATION_REQUIRED.getReasonPhrase());
    }

    public ProxyAuthenticationRequiredException(String message) {
        this(message, (Throwable) null, null);
    }

    /**
     * The message is taken from the cause, and is null when the cause is null.
     */
    public ProxyAuthenticationRequiredException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public ProxyAuthenticationRequiredException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public ProxyAuthenticationRequiredException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public ProxyAuthenticationRequiredException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    /**
     * Common target for the fault-carrying constructors; a null fault is allowed.
     */
    private ProxyAuthenticationRequiredException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    /**
     * Fixed at 407, matching Factory.getStatusCode.
     */
    public Response.Status getHttpStatus() {
        return Response.Status.PROXY_AUTHENTICATION_REQUIRED;
    }

    public static class Factory implements ExceptionFactory<ProxyAuthenticationRequiredException> {

        @Override
        public int getStatusCode() {
            return Response.Status.PROXY_AUTHENTICATION_REQUIRED.getStatusCode();
        }

        @Override
        public ProxyAuthenticationRequiredException createException(String message, String innerError) {
            return createException(message, null, innerError);
        }

        @Override
        public ProxyAuthenticationRequiredException createException(String message, AbstractFault fault, String innerError) {
            // Without a fault, populate receives a null stack trace and only the inner error.
            ProxyAuthenticationRequiredException exception = new ProxyAuthenticationRequiredException(message, fault);
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
