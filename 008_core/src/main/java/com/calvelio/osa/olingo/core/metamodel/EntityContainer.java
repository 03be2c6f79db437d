/*
 * JAXB binding for an EntityContainer. It holds a Name, a default-container flag and the entity
 * sets, association sets and functions it declares, plus a nested Schema.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityContainer")
public class EntityContainer {

	@XmlElement(name = "Schema")
	private Schema schema;

	/**
	 * The three lists here are never initialised by this class.
	 */
	@XmlElement(name = "EntitySet")
	private List<EntitySet> entitySets;

	@XmlElement(name = "AssociationSet")
	private List<AssociationSet> associationSets;

	@XmlElement(name = "Function")
	private List<Function> functions;

	@XmlAttribute(name = "Name")
	private String name;

	/**
	 * Returns null when the attribute is absent, not false.
	 */
	@XmlAttribute(name = "IsDefaultEntityContainer")
	private Boolean isDefaultEntityContainer;

	public String getName() {
		return name;
	}

	public Schema getSchema() {
		return schema;
	}

	/**
	 * Unlike the lazily created lists of the other metamodel classes, this getter returns null
	 * when no EntitySet element was bound. The same holds for the association-set and function
	 * getters.
	 */
	public List<EntitySet> getEntitySets() {
		return entitySets;
	}

	public List<AssociationSet> getAssociationSets() {
		return associationSets;
	}

	public Boolean getIsDefaultEntityContainer() {
		return isDefaultEntityContainer;
	}

	public List<Function> getFunctions() {
		return functions;
	}

}
