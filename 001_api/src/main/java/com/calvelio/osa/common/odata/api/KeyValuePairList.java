/*
 * Wraps a list of key/value pair objects as an OData complex type that inherits no attribute
 * fields. The list is held by the reference passed to the setter or builder, and
 * getODataTypeAttributes reports it under the single key "Item".
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generated class for {@code KeyValuePairList} complex type.
 */
@MappedNamespace(name = "common")
public class KeyValuePairList extends ODataType {

    private static final long serialVersionUID = 54L;

    public static final String Item = "Item";

    /**
     * @param item a list of string key/value pairs
     */
    @Valid
    private List<KeyValuePair> item;

    /**
     * See {@link #item}.
     */
    public void setItem(final List<KeyValuePair> item) {
        // A null or empty list is accepted, since the field has no constraint beyond Valid, and
        // duplicate keys among the pairs are not checked.
        this.item = item;
    }

    /**
     * See {@link #item}.
     */
    public List<KeyValuePair> getItem() {
        return item;
    }

    @Override
    public KeyValuePairList clone() throws CloneNotSupportedException {
        return (KeyValuePairList) super.clone();
    }

    protected Map<String, Object> getODataTypeAttributes() {
        // A new map rather than the parent's, so only "Item" is reported, and that key is present
        // even when the list is null.
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(Item, item);
        return attributes;
    }

    public static KeyValuePairListBuilder<?> builder() {
        return builder(new KeyValuePairList());
    }

    public static KeyValuePairListBuilder<?> builder(final KeyValuePairList instance) {
        return new KeyValuePairListBuilder<>(instance);
    }

    /**
     * The generic T lets a subclass builder get its own type back from setItem.
     */
    public static class KeyValuePairListBuilder<T extends KeyValuePairListBuilder<T>> {

        private KeyValuePairList instance;

        protected KeyValuePairListBuilder(final KeyValuePairList instance) {
            this.instance = instance;
        }

        public KeyValuePairList build() {
            return instance;
        }

        /**
         * @param item a list of string key/value pairs
         */
        @SuppressWarnings("unchecked")
        public T setItem(final List<KeyValuePair> item) {
            instance.setItem(item);
            return (T) this;
        }
    }
}
