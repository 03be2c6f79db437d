package com.calvelio.osa.common.soap.api.types.security;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Token content holding an encoded blob. Each token kind extends it with its own root element, in
 * a package whose JAXB context is looked up by package name (jaxb.index).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncodedToken", propOrder = {"blob"})
public class EncodedToken {

    @XmlElement(required = true)
    protected String blob;

    public String getBlob() {
        return blob;
    }

    public void setBlob(String blob) {
        this.blob = blob;
    }
}
