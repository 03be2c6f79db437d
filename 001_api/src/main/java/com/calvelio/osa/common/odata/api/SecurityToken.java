/*
 * Wraps one optional Content string as an OData value in the "common" namespace, with accessors, a
 * one-entry attribute map and a fluent builder that fills the instance it wraps.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common")
public class SecurityToken extends ODataType {
    private static final long serialVersionUID = 54L;

    public static final String Content = "Content";

    @Valid
    private String content;


    public void setContent(String content) {
        this.content = content;
    }


    public String getContent() {
        return this.content;
    }

    @Override() public SecurityToken clone() throws CloneNotSupportedException {
        return (SecurityToken) super.clone();
    }

    /**
     * Returns a fresh map on each call, so callers may change it without touching this object. A
     * null content still appears as a key with a null value.
     */
    protected Map<String, Object> getODataTypeAttributes() {
        final Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(Content, this.content);
        return attributes;
    }

    public static SecurityTokenBuilder<?> builder() {
        return builder(new SecurityToken());
    }

    public static SecurityTokenBuilder<?> builder(SecurityToken instance) {
        return new SecurityTokenBuilder(instance);
    }

    /**
     * The self-referencing type parameter lets a subclass builder return its own type from
     * setContent for chaining. build hands back the wrapped object itself.
     */
    public static class SecurityTokenBuilder<T extends SecurityTokenBuilder<T>> {
        private SecurityToken instance;

        protected SecurityTokenBuilder(SecurityToken instance) {
            this.instance = instance;
        }

        public SecurityToken build() {
            return this.instance;
        }

        public T setContent(String content) {
            this.instance.setContent(content);
            return (T) this;
        }
    }
}
