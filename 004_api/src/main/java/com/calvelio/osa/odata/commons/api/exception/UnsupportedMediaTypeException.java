package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response;

/**
 * The {@code UnsupportedMediaTypeException} extends
 * {@link AbstractException} and indicates that the
 * request entity has a media type that the resource does not support.
 * <p>
 * This exception maps to HTTP status code
 * {@code 415 Unsupported Media Type}.
 *
 * @see javax.ws.rs.core.Response.Status#UNSUPPORTED_MEDIA_TYPE
 */
public class UnsupportedMediaTypeException extends AbstractException {

    private static final long serialVersionUID = 1L;

    /**
     * Falls back to the 415 reason phrase as the message.
     */
    public UnsupportedMediaTypeException() {
        this(Response.Status.UNSUPPORTED_MEDIA_TYPE.getReasonPhrase());
    }

    public UnsupportedMediaTypeException(String message) {
        this(message, (Throwable) null, null);
    }

    /**
     * The message is taken from the cause, and is null when the cause is null.
     */
    public UnsupportedMediaTypeException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause, null);
    }

    public UnsupportedMediaTypeException(String message, Throwable cause) {
        super(message, cause, null);
    }

    public UnsupportedMediaTypeException(String message, AbstractFault fault) {
        this(message, null, fault);
    }

    public UnsupportedMediaTypeException(Throwable cause, AbstractFault fault) {
        this(null, cause, fault);
    }

    /**
     * Common target for the fault-carrying constructors; a null fault is allowed.
     */
    private UnsupportedMediaTypeException(String message, Throwable cause, AbstractFault fault) {
        super(message, cause, fault);
    }

    /**
     * Fixed at 415, matching Factory.getStatusCode.
     */
    public Response.Status getHttpStatus() {
        return Response.Status.UNSUPPORTED_MEDIA_TYPE;
    }

    public static class Factory implements ExceptionFactory<UnsupportedMediaTypeException> {

        @Override
        public int getStatusCode() {
            return Response.Status.UNSUPPORTED_MEDIA_TYPE.getStatusCode();
        }

        @Override
        public UnsupportedMediaTypeException createException(String message, String innerError) {
            return createException(message, null, innerError);
        }

        @Override
        public UnsupportedMediaTypeException createException(String message, AbstractFault fault, String innerError) {
            // Without a fault, populate receives a null stack trace and only the inner error.
            UnsupportedMediaTypeException exception = new UnsupportedMediaTypeException(message, fault);
            exception.populate(fault != null ? fault.getStackTrace() : null, innerError);
            return exception;
        }
    }
}
