package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * The Key element of an entity type: the names of its key properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Key")
public class Key {

	@XmlElement(name = "PropertyRef")
	private List<PropertyRef> propertyRefs;

	public List<PropertyRef> getPropertyRefs() {
		if (propertyRefs == null) {
			propertyRefs = new ArrayList<>();
		}
		return propertyRefs;
	}

}
