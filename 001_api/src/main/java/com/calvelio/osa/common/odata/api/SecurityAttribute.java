/*
 * Holds a required security domain id and an optional list of key-value pairs as an OData value in
 * the "common" namespace. getODataTypeAttributes reports the two fields under their name constants
 * in a fixed order. The fluent builder writes straight into the instance it wraps.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@MappedNamespace(name = "common")
public class SecurityAttribute extends ODataType {
    private static final long serialVersionUID = 54L;

    public static final String SecurityDomainId = "SecurityDomainId";

    public static final String Property = "Property";

    /**
     * Only a Bean Validation run reports a null here; the setter and the builder both accept null.
     */
    @Valid
    @NotNull
    private SecurityDomainId securityDomainId;


    @Valid
    private List<KeyValuePair> property;


    public void setSecurityDomainId(SecurityDomainId securityDomainId) {
        this.securityDomainId = securityDomainId;
    }


    public SecurityDomainId getSecurityDomainId() {
        return this.securityDomainId;
    }

    public void setProperty(List<KeyValuePair> property) {
        this.property = property;
    }


    public List<KeyValuePair> getProperty() {
        return this.property;
    }

    @Override() public SecurityAttribute clone() throws CloneNotSupportedException {
        return (SecurityAttribute) super.clone();
    }

    protected Map<String, Object> getODataTypeAttributes() {
        final Map<String, Object> attributes = new LinkedHashMap<>();
        // Here SecurityDomainId resolves to the String constant, not the type, because Java
        // prefers a variable over a type of the same name where an expression is expected. The
        // LinkedHashMap keeps this key ahead of Property.
        attributes.put(SecurityDomainId, this.securityDomainId);
        attributes.put(Property, this.property);
        return attributes;
    }

    public static SecurityAttributeBuilder<?> builder() {
        return builder(new SecurityAttribute());
    }

    /**
     * Wraps the given object rather than a copy, so builder setters change it in place and build
     * returns that same object.
     */
    public static SecurityAttributeBuilder<?> builder(SecurityAttribute instance) {
        return new SecurityAttributeBuilder(instance);
    }

    public static class SecurityAttributeBuilder<T extends SecurityAttributeBuilder<T>> {
        private SecurityAttribute instance;

        protected SecurityAttributeBuilder(SecurityAttribute instance) {
            this.instance = instance;
        }

        public SecurityAttribute build() {
            return this.instance;
        }

        public T setSecurityDomainId(SecurityDomainId securitydomainid) {
            this.instance.setSecurityDomainId(securitydomainid);
            return (T) this;
        }

        public T setProperty(List<KeyValuePair> property) {
            this.instance.setProperty(property);
            return (T) this;
        }
    }
}
