/*
 * Carries one percentage, handed to the superclass under the property name Percent.
 */
package com.calvelio.osa.example.library;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The argument of the V4 action library.RaisePrices.
 */
@MappedNamespace(name = "library")
public class RaisePricesRequest extends ODataType {

	private static final long serialVersionUID = 1L;

	/**
	 * An Integer, so a missing value stays null rather than 0; nothing here limits its range or
	 * sign.
	 */
	private Integer percent;

	public Integer getPercent() {
		return percent;
	}

	public void setPercent(Integer percent) {
		this.percent = percent;
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put("Percent", percent);
		return attributes;
	}

}
