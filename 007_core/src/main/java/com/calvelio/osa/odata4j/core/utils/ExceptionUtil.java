/*
 * Builds an odata4j producer exception from a JAX-RS status and a message, pairing an OError whose
 * code is the status number as text with a status type whose family follows the code's range.
 */
package com.calvelio.osa.odata4j.core.utils;

import javax.ws.rs.core.Response;

import org.odata4j.core.OError;
import org.odata4j.core.OErrors;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.exceptions.ODataProducerExceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSA OData exception generation util.
 *
 */
@Deprecated
public class ExceptionUtil {

	private static final Logger LOG = LoggerFactory.getLogger(ExceptionUtil.class);

	public static ODataProducerException create(Response.Status status, String message){

		final Response.Status.Family family;
		final int code = status.getStatusCode();
		LOG.trace("Cretae exception code: " + code);
		// Codes below 100 map to OTHER, each following hundred maps to the next family, and 500
		// and above map to SERVER_ERROR; for example, 404 gives CLIENT_ERROR.
		if (code < 100) {
			family = Response.Status.Family.OTHER;
		} else if (code < 200) {
			family = Response.Status.Family.INFORMATIONAL;
		} else if (code < 300) {
			family = Response.Status.Family.SUCCESSFUL;
		} else if (code < 400) {
			family = Response.Status.Family.REDIRECTION;
		} else if (code < 500) {
			family = Response.Status.Family.CLIENT_ERROR;
		} else {
			family = Response.Status.Family.SERVER_ERROR;
		}

		// The error code is the numeric status as a string, so 404 becomes "404".
		OError error = OErrors.error("" + code, message, null);

		Response.StatusType statusType = new Response.StatusType() {

			@Override
			public int getStatusCode() {
				return code;
			}

			@Override
			public String getReasonPhrase() {
				// The reason phrase is empty whatever the status.
				return "";
			}

			@Override
			public Response.Status.Family getFamily() {
				return family;
			}
		};


		return ODataProducerExceptions.create(statusType, error);
	}
}
