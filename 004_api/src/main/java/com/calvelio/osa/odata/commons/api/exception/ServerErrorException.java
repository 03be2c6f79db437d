package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code ServerErrorException} extends
 * {@link AbstractException} and indicates that the
 * the server met an unexpected condition that prevented it from fulfilling the request.
 * <p>
 * This exception maps to HTTP status code
 * {@code 500 Internal Server Error}.
 *
 * @see javax.ws.rs.core.Response.Status#INTERNAL_SERVER_ERROR
 */
public class ServerErrorException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Falls back to the 500 reason phrase as the message.
     */
    public ServerErrorException() {
        this(Response.Status.INTERNAL_SERVER_ERROR.getReasonPhrase());
    }

    public ServerErrorException(String message) {
        this(message, (Throwable) null, null);
    }

    /**
     * The message is taken from the cause, and is null when the cause is null.
     */
    public ServerErrorException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public ServerErrorException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public ServerErrorException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public ServerErrorException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    /**
     * Common target for the fault-carrying constructors; a null fault is allowed.
     */
    private ServerErrorException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    /**
     * Fixed at 500, matching Factory.getStatusCode.
     */
    public Response.Status getHttpStatus() {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

    public static class Factory implements ExceptionFactory<ServerErrorException> {

        @Override
        public int getStatusCode() {
            return Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
        }

        @Override
        public ServerErrorException createException(String message, String innerError) {
            return createException(message, null, innerError);
        }

        @Override
        public ServerErrorException createException(String message, AbstractFault fault, String innerError) {
            // Without a fault, populate receives a null stack trace and only the inner error.
            ServerErrorException exception = new ServerErrorException(message, fault);
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
