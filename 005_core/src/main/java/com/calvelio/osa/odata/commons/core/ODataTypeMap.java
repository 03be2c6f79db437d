package com.calvelio.osa.odata.commons.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses fill the map in init(), which the constructor calls; callers get it directly and
 * mutably.
 */
public abstract class ODataTypeMap {

	protected Map<String, String> oDataTypeMap = new HashMap<String, String>();

	public ODataTypeMap() {
		init();
	}

	/**
	 * Puts this map's OData type name to class name entries into oDataTypeMap.
	 */
	public abstract void init();

	public Map<String, String> getMap() {
		return oDataTypeMap;
	}
}
