/*
 * Binds a NavigationProperty element: Name, Relationship, ToRole and FromRole attributes, a nested
 * EntityType, Documentation, and repeated ValueAnnotation elements. It exposes them through
 * getters and creates the annotation list on first access.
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
 * Class representing NavigationProperty
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NavigationProperty")
public class NavigationProperty {

	@XmlElement(name = "EntityType") private EntityType entityType;
	@XmlAttribute(name = "Name") private String name;
	/**
	 * Relationship and both role attributes are kept as plain strings; nothing in this class
	 * resolves them to Association or End objects.
	 */
	@XmlAttribute(name = "Relationship") private String relationship;
	@XmlAttribute(name = "ToRole") private String toRole;
	@XmlAttribute(name = "FromRole") private String fromRole;
	@XmlElement(name = "Documentation") private Documentation documentation;
	@XmlElement(name = "ValueAnnotation") private List<ValueAnnotation> valueAnnotations;
	
    public String getName() {
		return name;
	}
	public EntityType getEntityType() {
		return entityType;
	}
	public String getRelationship() {
		return relationship;
	}
	
	public String getToRole() {
		return toRole;
	}
	public String getFromRole() {
		return fromRole;
	}
	public Documentation getDocumentation() {
		return documentation;
	}
	
	public List<ValueAnnotation> getValueAnnotations() {
		// Creating the list here means the getter never returns null and additions stay in the
		// bound field.
		if (valueAnnotations == null) {
			valueAnnotations = new ArrayList<>();
		}
		return valueAnnotations;
	}
}
