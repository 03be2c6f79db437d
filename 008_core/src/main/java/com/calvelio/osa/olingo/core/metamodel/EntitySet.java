/*
 * JAXB binding for an EntitySet: its Name, the qualified EntityType it holds, its navigation
 * property bindings and a nested EntityContainer. getResolvedType gives the entity type name with
 * its namespace part in lower case.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntitySet")
public class EntitySet {

	@XmlElement(name = "EntityContainer")
	private EntityContainer entityContainer;

	@XmlAttribute(name = "Name")
	private String name;

	@XmlAttribute(name = "EntityType")
	private String type;

	/**
	 * This list is not initialised lazily, so it stays null when no bindings are present.
	 */
	@XmlElement(name = "NavigationPropertyBinding")
	private List<NavigationPropertyBinding> navigationPropertyBindings;

	public EntityContainer getEntityContainer() {
		return entityContainer;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public List<NavigationPropertyBinding> getNavigationPropertyBindings() {
		return navigationPropertyBindings;
	}

	// Returns the entity type with its namespace lower-cased
	public String getResolvedType() {
		// Returns null when the EntityType attribute is missing.
		String resolvedtype = null;
		if (type != null) {
			// For example, "Com.Example.Order" splits at the last dot into "Com.Example" and
			// "Order", which gives "com.example.Order". Only the namespace part is lower-cased. A
			// type with no dot makes the index -1, and substring(0, -1) then throws
			// StringIndexOutOfBoundsException.
			int index = type.lastIndexOf(".");
			String namespace = type.substring(0, index);
			resolvedtype = type.substring(index + 1);
			resolvedtype = namespace.toLowerCase() + "." + resolvedtype;
		}
		return resolvedtype;
	}

}
