/*
 * JAXB binding for an Association element: its Name, optional Documentation and Schema children,
 * and the End elements it links.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Association")
public class Association {

	@XmlElement(name = "Schema")
	private Schema schema;

	@XmlElement(name = "Documentation")
	private Documentation documentation;

	/**
	 * Holds each End child in document order.
	 */
	@XmlElement(name = "End")
	private List<End> ends;

	@XmlAttribute(name = "Name")
	private String name;

	public String getName() {
		return name;
	}

	public Schema getSchema() {
		return schema;
	}

	/**
	 * Returns an empty list, stored on the object, when no End elements were bound. Later callers
	 * therefore see the same list instance.
	 */
	public List<End> getEnds() {
		if (ends == null) {
			ends = new ArrayList<>();
		}
		return ends;
	}

	public Documentation getDocumentation() {
		return documentation;
	}

}
