/*
 * Abstract base bound to XML by field access. It carries the Name attribute and the Property,
 * Annotation and Documentation child elements shared by the subclasses. Both list getters create
 * an empty list on first call and keep it in the field, so later calls return the same list and
 * anything added to it stays.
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
 * Common part of complex and entity types: the Name, the properties, annotations and documentation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StructuralType")
public abstract class StructuralType extends QualifiedElement {

	@XmlAttribute(name = "Name")
	private String name;

	@XmlElement(name = "Property")
	private List<Property> properties;

	@XmlElement(name = "Annotation")
	private List<Annotation> annotations;

	@XmlElement(name = "Documentation")
	private Documentation documentation;

	@Override
	public String getName() {
		return name;
	}

	public List<Property> getProperties() {
		// When no Property element was read, the field is still null, so this branch makes the
		// getter return an empty list rather than null.
		if (properties == null) {
			properties = new ArrayList<>();
		}
		return properties;
	}

	public List<Annotation> getAnnotations() {
		if (annotations == null) {
			annotations = new ArrayList<>();
		}
		return annotations;
	}

	public Documentation getDocumentation() {
		return documentation;
	}

}
