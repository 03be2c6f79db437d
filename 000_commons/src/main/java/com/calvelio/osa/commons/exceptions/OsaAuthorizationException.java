package com.calvelio.osa.commons.exceptions;

import javax.ws.rs.core.Response;

/**
 * Thrown when a caller is not authenticated or not authorized; carries the HTTP status to answer with.
 */
public class OsaAuthorizationException extends OsaRuntimeException {

	private static final long serialVersionUID = 1L;

	private final Response.Status status;

	public OsaAuthorizationException(Response.Status status, String message) {
		super(message);
		this.status = status;
	}

	public Response.Status getStatus() {
		return status;
	}
}
