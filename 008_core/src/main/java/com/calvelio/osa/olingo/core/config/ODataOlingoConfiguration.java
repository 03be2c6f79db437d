package com.calvelio.osa.olingo.core.config;

import com.calvelio.osa.odata.commons.core.config.ODataConfiguration;
import com.calvelio.osa.olingo.core.utils.ODataConverter;

/**
 * Configuration interface for the OData remote consumer
 * and/or provider.
 * Implementations of this interface must be able to provide
 * all the information required during the processing of the request.
 */
public interface ODataOlingoConfiguration extends ODataConfiguration {

	/**
	 * {@link EdmProvider} to be used for handling the current model
	 */
	EdmProvider getEdmProvider();

	/**
	 * An odata PrimitiveTypes converter configuration object
	 */
	ODataConverter getOdataConverter();
}
