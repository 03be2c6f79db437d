package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of an EDMX document. The names carry the "edmx" prefix because the document is read
 * without namespace awareness.
 */
@XmlRootElement(name = "edmx:Edmx")
@XmlAccessorType(XmlAccessType.FIELD)
public class Edmx {

	@XmlAttribute(name = "Version")
	private String version;

	@XmlElement(name = "edmx:Reference")
	private List<Reference> references;

	@XmlElement(name = "edmx:DataServices")
	private DataService dataServices;

	public String getVersion() {
		return version;
	}

	public List<Reference> getReferences() {
		if (references == null) {
			references = new ArrayList<>();
		}
		return references;
	}

	public DataService getDataServices() {
		return dataServices;
	}

}
