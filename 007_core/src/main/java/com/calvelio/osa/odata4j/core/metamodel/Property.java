/*
 * JAXB binding of an EDMX Property element: each attribute maps to a field by name, and the
 * optional Documentation child maps to a field of its own. Boxed types keep an absent attribute as
 * null, and no getter supplies a default.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Class representing Property
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Property")
public class Property {

	@XmlAttribute(name = "Name") private String name;
	@XmlAttribute(name = "Type") private String type;
	/**
	 * Boxed fields stay null when their attribute is missing.
	 */
	@XmlAttribute(name = "Nullable") private Boolean nillable;
	@XmlAttribute(name = "MaxLength") private Integer maxLength;
	@XmlAttribute(name = "FixedLength") private Boolean fixedLength;
	@XmlAttribute(name = "Precision") private Integer precision;
	@XmlAttribute(name = "Scale") private Integer scale;
	@XmlAttribute(name = "Collation") private String collation;
	@XmlAttribute(name = "Unicode") private Boolean unicode;
	@XmlAttribute(name = "DefaultValue") private String defaultValue;
	@XmlAttribute(name = "ConcurrencyMode") private String concurrencyMode;
	/**
	 * Bound by its prefixed name, in the same way that Edmx binds its edmx: names.
	 */
	@XmlAttribute(name = "osa:Deprecated") private Boolean osaDeprecated;
	/**
	 * Null when the property has no Documentation child.
	 */
	@XmlElement(name = "Documentation") private Documentation documentation;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * Reads the Nullable attribute.
	 */
	public Boolean getNillable() {
		// Null means the attribute was absent rather than true, so the caller decides the default.
		return nillable;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public Boolean getFixedLength() {
		return fixedLength;
	}

	public Integer getPrecision() {
		return precision;
	}

	public Integer getScale() {
		return scale;
	}

	public String getCollation() {
		return collation;
	}

	public Boolean getUnicode() {
		return unicode;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * The raw attribute text, returned unchanged.
	 */
	public String getConcurrencyMode() {
		return concurrencyMode;
	}

	public Boolean getOsaDeprecated() {
		return osaDeprecated;
	}

	public Documentation getDocumentation() {
		return documentation;
	}
}
