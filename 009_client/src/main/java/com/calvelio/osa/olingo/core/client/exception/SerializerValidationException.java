/*
 * Unchecked OsaRuntimeException subtype for serializer validation failures; its three constructors
 * pass a message, a cause or both to the parent.
 */
package com.calvelio.osa.olingo.core.client.exception;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;

public class SerializerValidationException extends OsaRuntimeException {

    private static final long serialVersionUID = 5327733699422024463L;

    public SerializerValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SerializerValidationException(String message) {
        super(message);
    }

    public SerializerValidationException(Throwable cause) {
        super(cause);
    }
}
