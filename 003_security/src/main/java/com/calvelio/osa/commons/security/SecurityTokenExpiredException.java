/*
 * Checked exception for an expired security token; its constructors pass an optional message and
 * cause to Exception.
 */
package com.calvelio.osa.commons.security;

/**
 * Thrown when a security token has expired.
 *
 */
public class SecurityTokenExpiredException extends Exception {

    /**
     * A fixed serial version keeps serialized instances compatible while the class shape stays the
     * same.
     */
    private static final long serialVersionUID = -1514587753927315702L;

    public SecurityTokenExpiredException() {
    }

    public SecurityTokenExpiredException(Throwable cause) {
        super(cause);
    }

    public SecurityTokenExpiredException(String message) {
        super(message);
    }

    public SecurityTokenExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
