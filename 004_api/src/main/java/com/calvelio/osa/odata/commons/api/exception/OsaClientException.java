/*
 * Unchecked exception with no state or behaviour of its own; each constructor passes its arguments
 * straight to the matching RuntimeException constructor.
 */
package com.calvelio.osa.odata.commons.api.exception;

public class OsaClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OsaClientException(final String message) {
        super(message);
    }

    public OsaClientException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public OsaClientException(final Throwable cause) {
        super(cause);
    }

    /**
     * Lets callers turn off suppression and stack-trace capture, as RuntimeException allows.
     */
    public OsaClientException(final String message, final Throwable cause, final boolean enableSuppression,
            final boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
