package com.calvelio.osa.commons.security;

/**
 * Generic security token exception used when failing to validate the SecurityToken
 * signature with xml sec methods.
 *
 */
public class SecurityTokenValidationException extends Exception {

    /**
     * Checked. Raised by validate when a token is not yet valid or a signature reference fails.
     */
    public SecurityTokenValidationException() {
    }

    public SecurityTokenValidationException(Throwable cause) {
        super(cause);
    }

    public SecurityTokenValidationException(String s) {
        super(s);
    }

    public SecurityTokenValidationException(String s, Throwable cause) {
        super(s, cause);
    }

}
