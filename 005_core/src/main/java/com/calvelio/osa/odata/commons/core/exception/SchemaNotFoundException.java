package com.calvelio.osa.odata.commons.core.exception;

/**
 * Raised when an EDMX schema file cannot be found on the classpath.
 */
public class SchemaNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SchemaNotFoundException(final String message) {
        super(message);
    }
}
