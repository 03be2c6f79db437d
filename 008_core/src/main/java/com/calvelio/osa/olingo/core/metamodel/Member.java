package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A Member of an EnumType. Value is kept as the attribute text and is null when absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Member")
public class Member {

	@XmlAttribute(name = "Name")
	private String name;

	@XmlAttribute(name = "Value")
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
