package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Class representing Member of an EnumType
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Member")
public class Member {

	@XmlAttribute(name = "Name") private String name;
	/**
	 * Raw attribute text; null when the member has no explicit Value.
	 */
	@XmlAttribute(name = "Value") private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
