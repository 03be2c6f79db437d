/*
 * JAXB binding for an End element as used inside an Association or an AssociationSet. It holds
 * Role, Multiplicity, Type and EntitySet attributes and a nested Association.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "End")
public class End {

	@XmlElement(name = "Association")
	private Association association;

	@XmlAttribute(name = "Role")
	private String role;

	@XmlAttribute(name = "Multiplicity")
	private String multiplicity;

	/**
	 * Bound only when an EntitySet attribute is present. It is null otherwise, for example on
	 * association-level ends.
	 */
	@XmlAttribute(name = "EntitySet")
	private String entitySet;

	@XmlAttribute(name = "Type")
	private String type;

	public Association getAssociation() {
		return association;
	}

	public String getRole() {
		return role;
	}

	/**
	 * The multiplicity text is returned raw, without parsing or validation.
	 */
	public String getMultiplicity() {
		return multiplicity;
	}

	public String getType() {
		return type;
	}

	public String getEntitySet() {
		return entitySet;
	}

}
