/*
 * JAXB binding for an EnumType. It holds a Name, an UnderlyingType, an IsFlags flag, Documentation
 * and its Member list. It also supplies the name required by QualifiedElement.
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
@XmlType(name = "EnumType")
public class EnumType extends QualifiedElement {

	/**
	 * This field, not any field in QualifiedElement, supplies the value getName returns.
	 */
	@XmlAttribute(name = "Name")
	private String name;

	@XmlAttribute(name = "UnderlyingType")
	private String underlyingType;

	@XmlAttribute(name = "IsFlags")
	private Boolean isFlags;

	@XmlElement(name = "Documentation")
	private Documentation documentation;

	@XmlElement(name = "Member")
	private List<Member> members;

	/**
	 * Created lazily, so an enum type declared with no members yields an empty list.
	 */
	public List<Member> getMembers() {
		if (members == null) {
			members = new ArrayList<>();
		}
		return members;
	}

	/**
	 * Overrides the QualifiedElement getter with the Name attribute bound here.
	 */
	@Override
	public String getName() {
		return name;
	}

	public String getUnderlyingType() {
		return underlyingType;
	}

	/**
	 * Returns the boxed Boolean, which is null when IsFlags is absent. Unboxing it directly would
	 * throw a NullPointerException.
	 */
	public Boolean isFlags() {
		return isFlags;
	}

	public Documentation getDocumentation() {
		return documentation;
	}

}
