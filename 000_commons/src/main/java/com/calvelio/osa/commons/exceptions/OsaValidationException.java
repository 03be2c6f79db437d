/*
 * Unchecked validation failure; callers catching OsaRuntimeException also catch it, and no throws
 * clause is needed.
 */
package com.calvelio.osa.commons.exceptions;

/**
 * Thrown when a value fails validation.
 */
public class OsaValidationException extends OsaRuntimeException {

	private static final long serialVersionUID = 1L;

	public OsaValidationException(String message) {
		super(message);
	}

	public OsaValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
