package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generated class for {@code KeyValuePair} complex type.
 */
@MappedNamespace(name = "common")
public class KeyValuePair extends ODataType {

    private static final long serialVersionUID = 54L;

    /**
     * Keys for the two entries produced by getODataTypeAttributes.
     */
    public static final String Key = "Key";
    public static final String Value = "Value";

    /**
     * @param key the key for the string key/value pair
     */
    @Valid
    private String key;

    /**
     * @param value the value for the string key/value pair
     */
    @Valid
    private String value;

    /**
     * See {@link #key}.
     */
    public void setKey(final String key) {
        // Both key and value are optional and not checked, and nothing here keeps keys unique
        // across the pairs in a KeyValuePairList.
        this.key = key;
    }

    /**
     * See {@link #key}.
     */
    public String getKey() {
        return key;
    }

    /**
     * See {@link #value}.
     */
    public void setValue(final String value) {
        this.value = value;
    }

    /**
     * See {@link #value}.
     */
    public String getValue() {
        return value;
    }

    @Override
    public KeyValuePair clone() throws CloneNotSupportedException {
        return (KeyValuePair) super.clone();
    }

    protected Map<String, Object> getODataTypeAttributes() {
        // A new map gives the fixed order Key then Value, and null fields still appear as entries.
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(Key, key);
        attributes.put(Value, value);
        return attributes;
    }

    public static KeyValuePairBuilder<?> builder() {
        return builder(new KeyValuePair());
    }

    public static KeyValuePairBuilder<?> builder(final KeyValuePair instance) {
        return new KeyValuePairBuilder<>(instance);
    }

    public static class KeyValuePairBuilder<T extends KeyValuePairBuilder<T>> {

        private KeyValuePair instance;

        /**
         * Setters write straight into this instance, so build() returns the same object and does
         * not copy it.
         */
        protected KeyValuePairBuilder(final KeyValuePair instance) {
            this.instance = instance;
        }

        public KeyValuePair build() {
            return instance;
        }

        /**
         * @param key the key for the string key/value pair
         */
        @SuppressWarnings("unchecked")
        public T setKey(final String key) {
            instance.setKey(key);
            return (T) this;
        }

        /**
         * @param value the value for the string key/value pair
         */
        @SuppressWarnings("unchecked")
        public T setValue(final String value) {
            instance.setValue(value);
            return (T) this;
        }
    }
}
