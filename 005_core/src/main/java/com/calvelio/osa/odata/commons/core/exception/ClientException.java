package com.calvelio.osa.odata.commons.core.exception;

/**
 * Raised on the client side when a response cannot be turned into the expected Java value.
 */
public class ClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
