/*
 * Binds an EnumType element, a subclass of QualifiedElement, with Name, UnderlyingType, IsFlags
 * and osa:Deprecated attributes plus Documentation, Member and ValueAnnotation children. The
 * member and annotation lists are created on first access, and getValueAnnotation picks the first
 * annotation from that lazily created list.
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
 * Class representing EnumType
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnumType")
public class EnumType extends QualifiedElement {
	
	@XmlAttribute(name = "Name") private String name;
	@XmlAttribute(name = "UnderlyingType") private String underlyingType;
	/**
	 * Both flags are boxed Booleans, so isFlags and getOsaDeprecated return null when the
	 * attribute is missing.
	 */
	@XmlAttribute(name = "IsFlags") private Boolean isFlags;
	@XmlAttribute(name = "osa:Deprecated") private Boolean osaDeprecated;
	@XmlElement(name = "Documentation") private Documentation documentation;
	@XmlElement(name = "Member") private List<Member> members;
	@XmlElement(name = "ValueAnnotation") private List<ValueAnnotation> valueAnnotations; 
	
	public List<Member> getMembers() {
		if (members == null) {
			members = new ArrayList<>();
		}
		return members;
	}
	
	/**
	 * Returns this class's own Name attribute field in place of the superclass implementation.
	 */
	@Override
	public String getName() {
		return name;
	}

	public String getUnderlyingType() {
		return underlyingType;
	}

	public Boolean isFlags() {
		return isFlags;
	}

	public Documentation getDocumentation() {
		return documentation;
	}

	/**
	 * Calls getValueAnnotations first so the field is non-null before get(0) runs; with no
	 * annotations it returns null, otherwise only the first of several.
	 */
	public ValueAnnotation getValueAnnotation() {
		return getValueAnnotations().isEmpty() ? null : valueAnnotations.get(0);
	}

	public Boolean getOsaDeprecated() {
		return osaDeprecated;
	}

	public List<ValueAnnotation>  getValueAnnotations() {
		if (valueAnnotations == null) {
			valueAnnotations = new ArrayList<>();
		}
		return valueAnnotations;
	}
}
