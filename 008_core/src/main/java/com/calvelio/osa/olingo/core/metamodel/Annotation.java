/*
 * JAXB binding for one Annotation element: a Term, an optional Qualifier and nested Documentation.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Field access lets JAXB fill the private fields directly, so the class needs only getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Annotation")
public class Annotation {

	@XmlElement(name = "Documentation")
	private Documentation documentation;

	@XmlAttribute(name = "Term")
	private String term;

	@XmlAttribute(name = "Qualifier")
	private String qualifier;

	public Documentation getDocumentation() {
		return documentation;
	}

	public String getTerm() {
		return term;
	}

	public String getQualifier() {
		return qualifier;
	}
}
