/*
 * Binds a structural Property element through JAXB field access. MaxLength and Scale stay as
 * attribute text, while Precision is read as an integer. Nested Annotation elements are collected
 * into a list.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * A structural Property. The facets are boxed or raw text and null when absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Property")
public class Property {

	@XmlAttribute(name = "Name")
	private String name;

	@XmlAttribute(name = "Type")
	private String type;

	@XmlAttribute(name = "Nullable")
	private Boolean nullable;

	/**
	 * Kept as text because CSDL allows the word max here as well as a number.
	 */
	@XmlAttribute(name = "MaxLength")
	private String maxLength;

	@XmlAttribute(name = "Precision")
	private Integer precision;

	/**
	 * Text for the same reason: CSDL allows words such as variable besides a number.
	 */
	@XmlAttribute(name = "Scale")
	private String scale;

	@XmlAttribute(name = "DefaultValue")
	private String defaultValue;

	@XmlElement(name = "Annotation")
	private List<Annotation> annotations;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Boolean getNullable() {
		return nullable;
	}

	public String getMaxLength() {
		return maxLength;
	}

	public Integer getPrecision() {
		return precision;
	}

	public String getScale() {
		return scale;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public List<Annotation> getAnnotations() {
		// The list is created on first access and kept, so a property without annotations yields
		// an empty list, and items added to it stay on the property.
		if (annotations == null) {
			annotations = new ArrayList<>();
		}
		return annotations;
	}

}
