/*
 * JAXB binding for an Annotations block. It carries a Target and an optional Qualifier, plus
 * nested Schema and Documentation elements and the repeated Annotation children.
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
@XmlType(name = "Annotations")
public class Annotations {

	@XmlElement(name = "Schema")
	private Schema schema;

	@XmlElement(name = "Documentation")
	private Documentation documentation;

	@XmlAttribute(name = "Target")
	private String target;

	@XmlAttribute(name = "Qualifier")
	private String qualifier;

	/**
	 * Every repeated Annotation element under the block goes into this list.
	 */
	@XmlElement(name = "Annotation")
	private List<Annotation> annotations;

	public Documentation getDocumentation() {
		return documentation;
	}

	public String getTarget() {
		return target;
	}

	public Schema getSchema() {
		return schema;
	}

	public String getQualifier() {
		return qualifier;
	}

	/**
	 * Created empty on first access, so callers never receive null. Items that callers add go into
	 * the live list that the object holds.
	 */
	public List<Annotation> getAnnotations() {
		if (annotations == null) {
			annotations = new ArrayList<>();
		}
		return annotations;
	}

}
