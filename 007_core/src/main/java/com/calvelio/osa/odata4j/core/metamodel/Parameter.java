/*
 * Binds a function Parameter element: its name and type, facet attributes such as Nullable,
 * maxLength, Precision, Scale, SRID, Unicode and Collation, plus Mode, ConcurrencyMode,
 * DefaultValue, osa:Deprecated, Documentation and ValueAnnotation children. Every value is
 * returned as read, with only the annotation list created on demand.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing Parameter
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Parameter")
public class Parameter {

	@XmlElement(name = "EntityType") private EntityType entityType;
	@XmlAttribute(name = "Name") private String name;
	/**
	 * Boxed wrapper types are used throughout, so each absent attribute reads as null instead of
	 * false or 0.
	 */
	@XmlAttribute(name = "Nullable") private Boolean nullable;
	/**
	 * Attribute names are matched exactly, so only maxLength in this casing fills the field; a
	 * MaxLength attribute would be left unread.
	 */
	@XmlAttribute(name = "maxLength") private Integer maxLength;
	@XmlAttribute(name = "Type") private String type;
	/**
	 * DefaultValue is kept as raw text and is not converted to the parameter's Type.
	 */
	@XmlAttribute(name = "DefaultValue") private String defaultValue;
	@XmlAttribute(name = "FixedLength") private Boolean fixedLength;
	@XmlAttribute(name = "Precision") private Integer precision;
	@XmlAttribute(name = "Scale") private Integer scale;
	/**
	 * SRID is held as a string, not a number, so any attribute text is kept unchanged.
	 */
	@XmlAttribute(name = "SRID") private String srid;
	@XmlAttribute(name = "Unicode") private Boolean unicode;
	@XmlAttribute(name = "Collation") private String collation;
	@XmlAttribute(name = "ConcurrencyMode") private String concurrencyMode;
	/**
	 * Mode and ConcurrencyMode are raw strings with no check against a fixed set of values.
	 */
	@XmlAttribute(name = "Mode") private String mode;
	@XmlAttribute(name = "osa:Deprecated") private Boolean osaDeprecated;
	@XmlElement(name = "Documentation") private Documentation documentation;
	@XmlElement(name = "ValueAnnotation") private List<ValueAnnotation> valueAnnotations;
	
	public EntityType getEntityType() {
		return entityType;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	public Boolean getNullable() {
		return nullable;
	}
	
	public Integer getMaxLength() {
		return maxLength;
	}	
	
	public String getDefaultValue() {
		return defaultValue;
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
	
	public String getSrid() {
		return srid;
	}
	
	public Boolean getUnicode() {
		return unicode;
	}
	
	public String getCollation() {
		return collation;
	}	
	
	public String getConcurrencyMode() {
		return concurrencyMode;
	}
	
	public String getMode() {
		return mode;
	}
	
	public Documentation getDocumentation() {
		return documentation;
	}
	
	public Boolean getOsaDeprecated() {
		return osaDeprecated;
	}
	
	public List<ValueAnnotation> getValueAnnotations() {
		// The lazily created list is stored in the field, so every call returns the same instance.
		if (valueAnnotations == null) {
			valueAnnotations = new ArrayList<>();
		}
		return valueAnnotations;
	}
}
