/*
 * Wraps a domain identifier as a typed XML element holding one id string.
 */
package com.calvelio.osa.common.soap.api.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Domain", propOrder = {"id"})
public class Domain {

    // Marked required in the generated schema, but the setter still accepts null.
    @XmlElement(required = true)
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
