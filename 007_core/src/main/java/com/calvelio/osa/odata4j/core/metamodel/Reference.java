package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Class representing edmx:Reference, a link to another EDMX file
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Reference")
public class Reference {

	/**
	 * Path of the referenced file, relative to the referring one.
	 */
	@XmlAttribute(name = "Url") private String url;

	public String getUrl() {
		return url;
	}
}
