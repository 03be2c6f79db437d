package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A PropertyRef inside a Key; Name is the key property's name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyRef")
public class PropertyRef {

	@XmlAttribute(name = "Name")
	private String name;

	public String getName() {
		return name;
	}

}
