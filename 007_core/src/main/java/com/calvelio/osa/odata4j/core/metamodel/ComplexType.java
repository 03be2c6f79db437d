/*
 * Extends StructuralType with the BaseType and Abstract attributes, both returned unchanged by
 * their getters.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Class representing ComplexType
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ComplexType")
public class ComplexType extends StructuralType {
	@XmlAttribute(name = "BaseType") protected String baseType;
	/**
	 * Boxed Boolean, so a missing Abstract attribute reads as null rather than false.
	 */
	@XmlAttribute(name = "Abstract") private Boolean isAbstract;

    public String getBaseType() {
		return baseType;
	}

	public Boolean getIsAbstract() {
		return isAbstract;
	}

}
