/*
 * Pairs a list of OData properties with the EDM complex type that describes them, in a mutable
 * holder with plain getters and setters and no validation.
 */
package com.calvelio.osa.odata4j.core;

import java.util.List;

import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmComplexType;

public class ComplexObject {

    private List<OProperty<?>> properties;
    private EdmComplexType complexType;

    /**
     * Both references are stored as passed, so later changes to the caller's list show through
     * getProperties.
     */
    public ComplexObject(List<OProperty<?>> properties, EdmComplexType complexType) {
        super();
        this.properties = properties;
        this.complexType = complexType;
    }

    public List<OProperty<?>> getProperties() {
        return properties;
    }

    public void setProperties(List<OProperty<?>> properties) {
        this.properties = properties;
    }

    public EdmComplexType getComplexType() {
        return complexType;
    }

    public void setComplexType(EdmComplexType complexType) {
        this.complexType = complexType;
    }
}
