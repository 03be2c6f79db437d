/*
 * Complex type of the library namespace with three string properties, reported to ODataType
 * through getODataTypeAttributes and keyed by the public name constants.
 */
package com.calvelio.osa.example.library;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * library.Address, a complex type.
 */
@MappedNamespace(name = "library")
public class Address extends ODataType {

	private static final long serialVersionUID = 1L;

	/**
	 * These constants serve as the keys of the attribute map below, so renaming one changes the
	 * reported property name.
	 */
	public static final String Street = "Street";
	public static final String City = "City";
	public static final String Country = "Country";

	private String street;

	private String city;

	private String country;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		// LinkedHashMap keeps the put order Street, City, Country; unset fields are put as null
		// values.
		Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put(Street, street);
		attributes.put(City, city);
		attributes.put(Country, country);
		return attributes;
	}

}
