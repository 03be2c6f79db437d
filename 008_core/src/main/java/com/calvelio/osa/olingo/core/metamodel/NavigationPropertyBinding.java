package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Binds a navigation property path of an entity set to its target entity set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NavigationPropertyBinding")
public class NavigationPropertyBinding {

	@XmlAttribute(name = "Path")
	private String path;

	@XmlAttribute(name = "Target")
	private String target;

	public String getPath() {
		return path;
	}

	public String getTarget() {
		return target;
	}

}
