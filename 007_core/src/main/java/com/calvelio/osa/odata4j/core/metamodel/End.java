/*
 * Binds one End of an association or association set: a nested Association element plus the Role,
 * Multiplicity, EntitySet and Type attributes, all read-only through getters.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Class to hold End
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "End")
public class End {

	@XmlElement(name = "Association") private Association association;
	@XmlAttribute(name = "Role") private String role;
	/**
	 * Multiplicity is kept as the raw attribute text and is never parsed or checked here.
	 */
	@XmlAttribute(name = "Multiplicity") private String multiplicity;
	@XmlAttribute(name = "EntitySet") private String entitySet;
	/**
	 * Type and EntitySet are plain names, not links to model objects.
	 */
	@XmlAttribute(name = "Type") private String type;
	
	public Association getAssociation() {
		return association;
	}

	public String getRole() {
		return role;
	}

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
