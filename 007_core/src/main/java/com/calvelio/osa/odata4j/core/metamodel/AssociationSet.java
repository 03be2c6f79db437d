/*
 * Binds an AssociationSet element through JAXB field access: a nested EntityContainer, repeated
 * End elements, and the Name and Association attributes, exposed only through getters. The ends
 * list is created on first access, so getEnds never returns null.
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
 * Class to hold AssociationSet
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssociationSet")
public class AssociationSet {

	@XmlElement(name = "EntityContainer") private EntityContainer entityContainer;
	@XmlElement(name = "End") private List<End> ends;
	@XmlAttribute(name = "Name") private String name;
	/**
	 * The Association attribute is kept as raw text; this class never resolves it to an
	 * Association object.
	 */
	@XmlAttribute(name = "Association") private String association;
	
	public EntityContainer getEntityContainer() {
		return entityContainer;
	}

	public String getName() {
		return name;
	}

	public String getAssociation() {
		return association;
	}

	public List<End> getEnds() {
		if (ends == null) {
			ends = new ArrayList<>();
		}
		return ends;
	}
	
}
