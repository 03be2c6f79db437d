/*
 * JAXB binding for a ComplexType, adding a BaseType and an Abstract flag to the inherited
 * structural members.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ComplexType")
public class ComplexType extends StructuralType {

	/**
	 * Declared protected, so subclasses such as EntityType can read it directly.
	 */
	@XmlAttribute(name = "BaseType")
	protected String baseType;

	@XmlAttribute(name = "Abstract")
	private Boolean isAbstract;

	public String getBaseType() {
		return baseType;
	}

	/**
	 * Returns null when the Abstract attribute is absent.
	 */
	public Boolean getIsAbstract() {
		return isAbstract;
	}

}
