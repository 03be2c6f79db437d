package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlTransient;

/**
 * Base of the named schema elements. The namespace is not read from the element itself: the
 * generator sets it from the enclosing Schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class QualifiedElement {

	@XmlTransient private String namespace;

	public abstract String getName();

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * Namespace and name joined by a dot, e.g. "Sales.Order".
	 */
	public String getFullName() {
		return namespace + "." + getName();
	}
}
