/*
 * JAXB binding for a Documentation element that holds Summary and LongDescription text.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Documentation")
public class Documentation {

	/**
	 * Each field stays null when its child element is missing.
	 */
	@XmlElement(name = "Summary")
	private String summary;

	@XmlElement(name = "LongDescription")
	private String longdescription;

	public String getSummary() {
		return summary;
	}

	public String getLongdescription() {
		return longdescription;
	}

}
