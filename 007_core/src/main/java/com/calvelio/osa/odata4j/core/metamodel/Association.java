/*
 * Binds an Association element through JAXB field access: a nested Schema and Documentation,
 * repeated End elements and a Name attribute, exposed only through getters. The ends list is
 * created on first access, so callers always get a list they can read or add to.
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
 * Class to hold Association
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Association")
public class Association {

	@XmlElement(name = "Schema") private Schema schema;
	@XmlElement(name = "Documentation") private Documentation documentation;
	@XmlElement(name = "End") private List<End> ends;
	@XmlAttribute(name = "Name") private String name;
	
	public String getName() {
		return name;
	}
	public Schema getSchema() {
		return schema;
	}
	public List<End> getEnds() {
		// When no End element was read, the field stays null, so a new list is assigned here
		// before returning and later additions land in the bound field.
		if (ends == null) {
			ends = new ArrayList<>();
		}
		return ends;
	}
	public Documentation getDocumentation() {
		return documentation;
	}
	
}
