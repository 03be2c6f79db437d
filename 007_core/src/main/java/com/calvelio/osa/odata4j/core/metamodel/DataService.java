/*
 * JAXB root element edmx:DataServices holding the repeated Schema elements; getScheme creates the
 * list on first use, so it never returns null.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing DataService
 */
@XmlRootElement(name="edmx:DataServices")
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
