package com.calvelio.osa.commons.security;

/**
 * Thrown when an XML signature is present but fails validation.
 */
public class InvalidSignatureException extends Exception {

    public InvalidSignatureException(Throwable cause) {
        super(cause);
    }

    public InvalidSignatureException(String s) {
        super(s);
    }

    public InvalidSignatureException(String s, Throwable cause) {
        super(s, cause);
    }

}
