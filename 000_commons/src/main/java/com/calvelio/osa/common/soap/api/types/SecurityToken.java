package com.calvelio.osa.common.soap.api.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries one or more token content elements (osaToken, SAML Assertion, jsonToken, ...) as DOM
 * elements, in the order they were added.
 */
@XmlRootElement(name = "securityToken")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityToken", propOrder = {"securityTokenAny"})
public class SecurityToken implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlAnyElement
    protected List<Object> securityTokenAny;

    /**
     * The live list: changes to it change the token.
     */
    public List<Object> getSecurityTokenAny() {
        if (securityTokenAny == null) {
            securityTokenAny = new ArrayList<>();
        }
        return securityTokenAny;
    }
}
