/*
 * Part of the stand-in for an OData V4 service (see ODataV4Service): the service's functions and
 * actions.
 */
package com.calvelio.osa.stubs.odatav4;

import java.util.Map;

import org.apache.olingo.server.api.ODataApplicationException;

/**
 * Answers a function or action call.
 */
public interface OperationHandler {

	/**
	 * @param name       the function or action name, e.g. "BooksByGenre"
	 * @param parameters for a function the parameter's text from the URL (an alias already
	 *                   replaced by its value, e.g. a JSON object for a complex parameter); for an
	 *                   action the value read from the body (a primitive value, a ComplexValue or a
	 *                   List)
	 * @param store      the service's data
	 * @return an EntityCollection, an Entity, a primitive value, or null for no content
	 */
	Object invoke(String name, Map<String, Object> parameters, DataStore store) throws ODataApplicationException;

}
