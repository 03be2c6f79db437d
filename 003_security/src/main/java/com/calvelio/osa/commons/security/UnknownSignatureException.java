package com.calvelio.osa.commons.security;

/**
 * Generic security token exception used when failing to find a SecurityToken
 * signature during xml sec validation.
 *
 */

public class UnknownSignatureException extends Exception {

    /**
     * Checked and kept apart from validation failures, so callers can tell a missing signature
     * from a bad one.
     */
    public UnknownSignatureException() {
    }

    public UnknownSignatureException(Throwable cause) {
        super(cause);
    }

    public UnknownSignatureException(String s) {
        super(s);
    }

    public UnknownSignatureException(String s, Throwable cause) {
        super(s, cause);
    }

}
