/*
 * JAXB root binding that collects the Schema elements of a data-services block.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The element name is given literally with its prefix.
 */
@XmlRootElement(name = "edmx:DataServices")
public class DataService {

	@XmlElement(name = "Schema")
	private List<Schema> scheme;

	public List<Schema> getScheme() {
		if (scheme == null) {
			scheme = new ArrayList<>();
		}
		return scheme;
	}

}
