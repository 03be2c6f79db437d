/*
 * Reads one NavigationProperty element's attributes into fields through JAXB field access. The
 * fields are exposed through getters only, so a model read from XML is not changed afterwards.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A NavigationProperty of an entity type. Type is the raw attribute text, e.g.
 * "Collection(ns.Book)".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NavigationProperty")
public class NavigationProperty {

	@XmlAttribute(name = "Name")
	private String name;

	@XmlAttribute(name = "Type")
	private String type;

	@XmlAttribute(name = "Partner")
	private String partner;

	/**
	 * Boxed Boolean, so an element without a Nullable attribute gives null rather than false, and
	 * callers can tell "absent" from "false".
	 */
	@XmlAttribute(name = "Nullable")
	private Boolean nullable;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getPartner() {
		return partner;
	}

	public Boolean getNullable() {
		return nullable;
	}

}
