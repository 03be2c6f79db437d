/*
 * JAXB binding of a key's PropertyRef element, whose Name attribute names one key property of the
 * entity type; the name is null when the attribute is missing.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Class representing PropertyRef, one key property of an EntityType
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyRef")
public class PropertyRef {

	@XmlAttribute(name = "Name") private String name;

	public String getName() {
		return name;
	}
}
