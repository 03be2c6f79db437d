/*
 * Binds an edmx:Reference element through JAXB field access, exposing its Uri attribute and its
 * edmx:Include children through getters only.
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
 * An edmx:Reference: the Uri of a referenced schema document and the namespaces it includes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Reference")
public class Reference {

	@XmlAttribute(name = "Uri")
	private String uri;

	/**
	 * The prefixed element name matches the prefixed names used in Edmx.
	 */
	@XmlElement(name = "edmx:Include")
	private List<Include> includes;

	public String getUri() {
		return uri;
	}

	public List<Include> getIncludes() {
		// The list is created once and kept, so a reference with no includes gives an empty list.
		if (includes == null) {
			includes = new ArrayList<>();
		}
		return includes;
	}

}
