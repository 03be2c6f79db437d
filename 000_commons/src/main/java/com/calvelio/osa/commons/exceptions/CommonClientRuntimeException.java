package com.calvelio.osa.commons.exceptions;

/**
 * Unchecked wrapper for failures on the client side of a call.
 */
public class CommonClientRuntimeException extends OsaRuntimeException {

	private static final long serialVersionUID = 1L;

	public CommonClientRuntimeException(Throwable cause) {
		super(cause);
	}
}
