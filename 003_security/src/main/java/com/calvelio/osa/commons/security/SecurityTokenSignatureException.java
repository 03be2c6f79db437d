package com.calvelio.osa.commons.security;

/**
 * Generic security token exception used when failing to build the
 * SecurityToken signature with xml sec methods.
 *
 */
public class SecurityTokenSignatureException extends Exception {

    /**
     * Checked, so every caller of sign must handle it. The no-argument form carries no message and
     * no cause.
     */
    public SecurityTokenSignatureException() {
    }

    public SecurityTokenSignatureException(Throwable cause) {
        super(cause);
    }

    public SecurityTokenSignatureException(String s) {
        super(s);
    }

    public SecurityTokenSignatureException(String s, Throwable cause) {
        super(s, cause);
    }

}
