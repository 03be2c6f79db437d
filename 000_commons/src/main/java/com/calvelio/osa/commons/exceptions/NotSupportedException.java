package com.calvelio.osa.commons.exceptions;

/**
 * Thrown when an operation or format is not supported.
 */
public class NotSupportedException extends OsaRuntimeException {

	private static final long serialVersionUID = 1L;

	public NotSupportedException(String message) {
		super(message);
	}

	public NotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}
}
