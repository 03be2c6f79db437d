package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of an EDMX file. The XML is read through a DOM that is not namespace aware, so element
 * names bind with their "edmx:" prefix.
 */
@XmlRootElement(name = "edmx:Edmx")
@XmlAccessorType(XmlAccessType.FIELD)
public class Edmx {

	@XmlElement(name = "edmx:Reference") private List<Reference> references;
	@XmlElement(name = "edmx:DataServices") private DataService dataService;

	/**
	 * Never null: a file without references gives an empty list.
	 */
	public List<Reference> getReferences() {
		if (references == null) {
			references = new ArrayList<>();
		}
		return references;
	}

	public DataService getDataService() {
		return dataService;
	}
}
