package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing Schema
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Schema")
public class Schema {

	@XmlAttribute(name = "Namespace") private String namespace;
	@XmlElement(name = "EntityType") private List<EntityType> entityTypes;
	@XmlElement(name = "ComplexType") private List<ComplexType> complexTypes;
	@XmlElement(name = "EnumType") private List<EnumType> enumTypes;
	@XmlElement(name = "Association") private List<Association> associations;
	/**
	 * Null when the schema has no EntityContainer, e.g. in a file that only declares types.
	 */
	@XmlElement(name = "EntityContainer") private EntityContainer entityContainer;

	public String getNamespace() {
		return namespace;
	}

	/**
	 * The list getters create an empty list on first call, so they never return null.
	 */
	public List<EntityType> getEntityTypes() {
		if (entityTypes == null) {
			entityTypes = new ArrayList<>();
		}
		return entityTypes;
	}

	public List<ComplexType> getComplexTypes() {
		if (complexTypes == null) {
			complexTypes = new ArrayList<>();
		}
		return complexTypes;
	}

	public List<EnumType> getEnumTypes() {
		if (enumTypes == null) {
			enumTypes = new ArrayList<>();
		}
		return enumTypes;
	}

	public List<Association> getAssociations() {
		if (associations == null) {
			associations = new ArrayList<>();
		}
		return associations;
	}

	public EntityContainer getEntityContainer() {
		return entityContainer;
	}
}
