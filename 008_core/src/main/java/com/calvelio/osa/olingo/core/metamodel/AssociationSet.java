/*
 * JAXB binding for an AssociationSet. It carries a Name, the Association it refers to, an
 * EntityContainer child and its End elements.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssociationSet")
public class AssociationSet {

	@XmlElement(name = "EntityContainer")
	private EntityContainer entityContainer;

	@XmlElement(name = "End")
	private List<End> ends;

	@XmlAttribute(name = "Name")
	private String name;

	/**
	 * Holds the raw attribute text. The name is not resolved against any Association object.
	 */
	@XmlAttribute(name = "Association")
	private String association;

	public EntityContainer getEntityContainer() {
		return entityContainer;
	}

	public String getName() {
		return name;
	}

	public String getAssociation() {
		return association;
	}

	/**
	 * Created lazily, so an AssociationSet with no End elements yields an empty list instead of
	 * null.
	 */
	public List<End> getEnds() {
		if (ends == null) {
			ends = new ArrayList<>();
		}
		return ends;
	}

}
