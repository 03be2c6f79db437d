/*
 * Stores a required name and a required value string as an OData value in the "common" namespace.
 * Both fields are exposed through accessors and a fluent builder. getODataTypeAttributes reports
 * them under the Name and Value constants in that order.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common")
public class TokenValue extends ODataType {
    private static final long serialVersionUID = 54L;

    public static final String Name = "Name";

    public static final String Value = "Value";

    /**
     * Both this field and value are declared non-null, yet only a Bean Validation run checks that;
     * the setters store whatever they get.
     */
    @Valid
    @NotNull
    private String name;


    @Valid
    @NotNull
    private String value;


    public void setName(String name) {
        this.name = name;
    }


    public String getName() {
        return this.name;
    }

    public void setValue(String value) {
        this.value = value;
    }


    public String getValue() {
        return this.value;
    }

    /**
     * Narrows the parent's clone result to TokenValue.
     */
    @Override() public TokenValue clone() throws CloneNotSupportedException {
        return (TokenValue) super.clone();
    }

    protected Map<String, Object> getODataTypeAttributes() {
        final Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(Name, this.name);
        attributes.put(Value, this.value);
        return attributes;
    }

    public static TokenValueBuilder<?> builder() {
        return builder(new TokenValue());
    }

    /**
     * No copy is made: a builder over an existing TokenValue edits that object, so a caller
     * holding it sees setName and setValue take effect at once.
     */
    public static TokenValueBuilder<?> builder(TokenValue instance) {
        return new TokenValueBuilder(instance);
    }

    public static class TokenValueBuilder<T extends TokenValueBuilder<T>> {
        private TokenValue instance;

        protected TokenValueBuilder(TokenValue instance) {
            this.instance = instance;
        }

        public TokenValue build() {
            return this.instance;
        }

        public T setName(String name) {
            this.instance.setName(name);
            return (T) this;
        }

        public T setValue(String value) {
            this.instance.setValue(value);
            return (T) this;
        }
    }
}
