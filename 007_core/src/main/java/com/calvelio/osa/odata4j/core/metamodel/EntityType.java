/*
 * Extends ComplexType, and through it StructuralType, with a nested Schema, Key and
 * NavigationProperty elements and the m:HasStream attribute. Both lists are created on first
 * access, so their getters never return null and items added by callers stay in the bound fields.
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
 * Class representing EntityType
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityType")
public class EntityType extends ComplexType {

    @XmlElement(name = "Schema") private Schema schema;
    @XmlElement(name = "Key") private List<Key> keys;
    @XmlElement(name = "NavigationProperty") private List<NavigationProperty> navigationProperties;
	/**
	 * Boxed Boolean, so a missing attribute reads as null.
	 */
	@XmlAttribute(name = "m:HasStream") private Boolean hasStream;
    
	public Boolean getHasStream() {
		return hasStream;
	}
	
	public List<Key> getKeys() {
		// A new list is assigned to the field, not just returned, so later calls see the same
		// instance.
		if (keys == null) {
			keys = new ArrayList<Key>();
		}
		return keys;
	}

	public List<NavigationProperty> getNavigationProperties() {
		if (navigationProperties == null) {
			navigationProperties = new ArrayList<NavigationProperty>();
		}
		return navigationProperties;
	}	
}
