/*
 * Binds the Summary and LongDescription child elements of a Documentation element as plain strings
 * with getters.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Class representing Documentation
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Documentation")
public class Documentation {

    /**
     * Each field stays null when its element is absent from the input.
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
