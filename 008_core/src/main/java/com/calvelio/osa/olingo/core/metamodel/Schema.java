/*
 * Binds a Schema element: the namespace and alias attributes, five kinds of repeated child
 * elements held as lists, and one optional EntityContainer. Because each list getter stores the
 * list it creates, callers can iterate or add without null checks, and what they add stays in the
 * schema.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are bound by JAXB from the Schema element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Schema")
public class Schema {

	@XmlAttribute(name = "Namespace")
	private String namespace;

	/**
	 * Null when the Schema element has no Alias attribute.
	 */
	@XmlAttribute(name = "Alias")
	private String alias;

	/**
	 * Holds the EntityType children in document order; the field stays null until JAXB binds one
	 * or the getter creates the list.
	 */
	@XmlElement(name = "EntityType")
	private List<EntityType> entityTypes;

	@XmlElement(name = "ComplexType")
	private List<ComplexType> complexTypes;

	@XmlElement(name = "EnumType")
	private List<EnumType> enumTypes;

	@XmlElement(name = "Function")
	private List<Function> functions;

	/**
	 * Annotations elements at schema level, kept apart from the Annotation elements that each
	 * Property holds.
	 */
	@XmlElement(name = "Annotations")
	private List<Annotations> annotations;

	@XmlElement(name = "EntityContainer")
	private EntityContainer entityContainer;

	public String getNamespace() {
		return namespace;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * The list getters create their list on first access, so they never return null.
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

	public List<Function> getFunctions() {
		if (functions == null) {
			functions = new ArrayList<>();
		}
		return functions;
	}

	public List<Annotations> getAnnotations() {
		if (annotations == null) {
			annotations = new ArrayList<>();
		}
		return annotations;
	}

	/**
	 * Null when the schema declares no EntityContainer.
	 */
	public EntityContainer getEntityContainer() {
		return entityContainer;
	}

}
