/*
 * Binds a Function element through JAXB field access: the Name, IsBound and IsComposable
 * attributes are read into fields and exposed through getters only, with no setters.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A Function element. The boxed flags are null when their attributes are absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Function")
public class Function {

	@XmlAttribute(name = "Name")
	private String name;

	/**
	 * Stays null rather than false when IsBound is missing, so callers must check for null before
	 * unboxing.
	 */
	@XmlAttribute(name = "IsBound")
	private Boolean isBound;

	@XmlAttribute(name = "IsComposable")
	private Boolean isComposable;

	public String getName() {
		return name;
	}

	public Boolean getIsBound() {
		return isBound;
	}

	public Boolean getIsComposable() {
		return isComposable;
	}

}
