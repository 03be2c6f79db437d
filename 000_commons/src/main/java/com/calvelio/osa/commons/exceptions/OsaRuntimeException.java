/*
 * Unchecked root of ConfigurationException, NotSupportedException, OsaAuthorizationException,
 * OsaValidationException and CommonClientRuntimeException, so one catch covers all five; the
 * checked NotFoundException is outside it.
 */
package com.calvelio.osa.commons.exceptions;

/**
 * Unchecked base exception of the OSA libraries.
 */
public class OsaRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OsaRuntimeException() {
		super();
	}

	public OsaRuntimeException(String message) {
		super(message);
	}

	public OsaRuntimeException(Throwable cause) {
		super(cause);
	}

	public OsaRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
