/*
 * Checked exception whose four constructors pass an optional message and cause to Exception.
 */
package com.calvelio.osa.commons.security;

public class InvalidApikeyException extends Exception {

	private static final long serialVersionUID = 5871593058137427057L;

	public InvalidApikeyException() {

	}

	public InvalidApikeyException(Throwable cause) {
		super(cause);
	}

	public InvalidApikeyException(String message) {
		super(message);
	}

	public InvalidApikeyException(String message, Throwable cause) {
		super(message, cause);
	}
}
