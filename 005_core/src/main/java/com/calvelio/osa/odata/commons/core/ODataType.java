package com.calvelio.osa.odata.commons.core;

import java.io.Serializable;
import java.util.Map;

/**
 * Base class to describe any OData type. This type can be either ComplexType or EntityType.
 */
public abstract class ODataType implements Serializable, Cloneable {

	private static final long serialVersionUID = 52L;

	/**
	 * Returns map of all entity attributes that is needed for OData service.
	 * 
	 * @return the map of all entity attributes that is needed for OData service.
	 */
	protected abstract Map<String, Object> getODataTypeAttributes();

	/**
	 * Returns map of all entity attributes that is needed for OData service.
	 * 
	 * @param oDataType
	 *            the OData type to reflect on.
	 * @return the map of all entity attributes that is needed for OData service.
	 */
	public static Map<String, Object> getODataTypeAttributes(final ODataType oDataType) {
		return oDataType.getODataTypeAttributes();
	}

}
