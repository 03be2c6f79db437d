/*
 * Binds a Key element: a nested EntityType and the PropertyRef elements that make up the key, with
 * the list created on first access.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing Key
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Key")
public class Key {

	@XmlElement(name = "EntityType") private EntityType entityType;
	@XmlElement(name = "PropertyRef") private List<PropertyRef> propertyRefs;

	public EntityType getEntityType() {
		return entityType;
	}

	/**
	 * Lazily assigns the list to the field, so the getter never returns null and callers can add
	 * references in place.
	 */
	public List<PropertyRef> getPropertyRefs() {
		if (propertyRefs == null) {
			propertyRefs = new ArrayList<PropertyRef>();
		}
		return propertyRefs;
	}
}
