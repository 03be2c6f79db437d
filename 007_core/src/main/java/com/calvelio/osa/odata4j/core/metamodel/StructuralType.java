package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing the parts shared by ComplexType and EntityType
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StructuralType")
public class StructuralType extends QualifiedElement {

	@XmlAttribute(name = "Name") private String name;
	@XmlAttribute(name = "osa:Deprecated") private Boolean osaDeprecated;
	@XmlElement(name = "Documentation") private Documentation documentation;
	@XmlElement(name = "Property") private List<Property> properties;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Created empty on first call, so a type without Property elements gives an empty list.
	 */
	public List<Property> getProperties() {
		if (properties == null) {
			properties = new ArrayList<>();
		}
		return properties;
	}

	public Documentation getDocumentation() {
		return documentation;
	}

	/**
	 * Null when osa:Deprecated is missing.
	 */
	public Boolean getOsaDeprecated() {
		return osaDeprecated;
	}
}
