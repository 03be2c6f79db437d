/*
 * JAXB binding for an EntityType. It extends ComplexType with keys, navigation properties, a
 * stream flag and its own Documentation and Schema children.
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
@XmlType(name = "EntityType")
public class EntityType extends ComplexType {

	/**
	 * These fields are separate from any like-named fields in the superclasses. The JAXB binding
	 * fills the ones declared here.
	 */
	@XmlElement(name = "Schema")
	private Schema schema;

	@XmlElement(name = "Documentation")
	private Documentation documentation;

	/**
	 * Each Key element becomes one entry. The getter creates an empty list when none were bound.
	 */
	@XmlElement(name = "Key")
	private List<Key> keys;

	@XmlElement(name = "NavigationProperty")
	private List<NavigationProperty> navigationProperties;

	/**
	 * Bound to the attribute named literally "m:HasStream". The value is null when the attribute
	 * is absent.
	 */
	@XmlAttribute(name = "m:HasStream")
	private Boolean hasStream;

	public Boolean getHasStream() {
		return hasStream;
	}

	public List<Key> getKeys() {
		if (keys == null) {
			keys = new ArrayList<>();
		}
		return keys;
	}

	/**
	 * Created empty on first access, so callers can iterate without a null check.
	 */
	public List<NavigationProperty> getNavigationProperties() {
		if (navigationProperties == null) {
			navigationProperties = new ArrayList<>();
		}
		return navigationProperties;
	}

	/**
	 * Returns the Documentation bound on this class, which hides the value returned by the
	 * inherited getter.
	 */
	@Override
	public Documentation getDocumentation() {
		return documentation;
	}

}
