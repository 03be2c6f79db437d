/*
 * Person name with a required last name and an optional first name. Setters and builder both act
 * on one object, and the attribute map lists FirstName before LastName in insertion order.
 * @NotNull is enforced only when a Bean Validation validator checks the object; the setters accept
 * null.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common")
public class PersonName extends ODataType {
	private static final long serialVersionUID = 54L;

	public static final String FirstName = "FirstName";
	public static final String LastName = "LastName";

	@Valid
	private String firstName;

	@Valid
	@NotNull
	private String lastName;

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastName() {
		return this.lastName;
	}

	@Override
	public PersonName clone() throws CloneNotSupportedException {
		return (PersonName) super.clone();
	}

	protected Map<String, Object> getODataTypeAttributes() {
		// LinkedHashMap keeps entries in the order they were put, so a name with only a last name
		// yields FirstName mapped to null, then LastName with its value.
		Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put(FirstName, firstName);
		attributes.put(LastName, lastName);
		return attributes;
	}

	public static PersonNameBuilder<?> builder() {
		return builder(new PersonName());
	}

	public static PersonNameBuilder<?> builder(PersonName instance) {
		return new PersonNameBuilder<>(instance);
	}

	public static class PersonNameBuilder<T extends PersonNameBuilder<T>> {

		private PersonName instance;

		protected PersonNameBuilder(PersonName instance) {
			// No copy is made, so later builder calls change the object already returned by
			// build().
			this.instance = instance;
		}

		public PersonName build() {
			return instance;
		}

		public T setFirstName(String firstName) {
			this.instance.setFirstName(firstName);
			return (T) this;
		}

		public T setLastName(String lastName) {
			this.instance.setLastName(lastName);
			return (T) this;
		}
	}

}
