package com.calvelio.osa.commons.exceptions;

/**
 * Thrown when a configuration is missing or invalid.
 */
public class ConfigurationException extends OsaRuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
