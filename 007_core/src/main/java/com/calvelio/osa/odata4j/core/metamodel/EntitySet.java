/*
 * Binds an EntitySet element: Name, the EntityType attribute held in type, a nested
 * EntityContainer and repeated ValueAnnotation elements. getResolvedType derives a form of the
 * type name with its namespace lower-cased, and the annotation list is created on first access.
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
 * Class representing EntitySet
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntitySet")
public class EntitySet {

    @XmlElement(name = "EntityContainer") private EntityContainer entityContainer;
    @XmlAttribute(name = "Name") private String name;
    @XmlAttribute(name = "EntityType") private String type;
    @XmlElement(name = "ValueAnnotation") private List<ValueAnnotation> valueAnnotations;
    
	public EntityContainer getEntityContainer() {
		return entityContainer;
	}
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	
	/**
	 * Returns the entity type with its namespace part lower-cased.
	 */
	public String getResolvedType() {
		// A null type yields null rather than throwing.
		String resolvedtype = null;
		if (type != null) {
			// Splits at the last dot, so only the final segment keeps its case. For example,
			// Shop.Model.Customer splits into namespace Shop.Model and name Customer, giving
			// shop.model.Customer. The type must contain a dot: with none, index is -1 and
			// substring(0, -1) throws StringIndexOutOfBoundsException.
			int index = type.lastIndexOf('.');
			String namespace = type.substring(0,index);
			resolvedtype = type.substring(index+1);
			resolvedtype = namespace.toLowerCase() + "." + resolvedtype;
		}
		return resolvedtype;
	}
	
	public List<ValueAnnotation> getValueAnnotations() {
		if (valueAnnotations == null) {
			valueAnnotations = new ArrayList<ValueAnnotation>();
		}
    	return valueAnnotations;
	}    
}
