package com.calvelio.osa.commons.exceptions;

/**
 * Checked exception: a looked up element, resource or type does not exist.
 */
public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String message) {
		super(message);
	}

	public NotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
