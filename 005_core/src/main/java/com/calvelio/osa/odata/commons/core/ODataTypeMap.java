package com.calvelio.osa.odata.commons.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses fill the map; callers get it directly and mutably.
 */
public class ODataTypeMap {

	protected Map<String, String> oDataTypeMap = new HashMap<String, String>();

	public Map<String, String> getMap() {
		return oDataTypeMap;
	}
}
