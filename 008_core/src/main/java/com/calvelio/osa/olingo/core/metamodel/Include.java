package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * An edmx:Include of a reference: a namespace taken from the referenced document, with its alias.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Include")
public class Include {

	@XmlAttribute(name = "Namespace")
	private String namespace;

	@XmlAttribute(name = "Alias")
	private String alias;

	public String getNamespace() {
		return namespace;
	}

	public String getAlias() {
		return alias;
	}

}
