/*
 * Pairs an optional tag string with an optional action string as an OData value in the "common"
 * namespace. Setters, getters and a fluent builder fill the two fields, and getODataTypeAttributes
 * reports them as Tag then Action.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common")
public class TagInfo extends ODataType {
    private static final long serialVersionUID = 54L;

    public static final String Tag = "Tag";

    public static final String Action = "Action";

    @Valid
    private String tag;


    @Valid
    private String action;


    public void setTag(String tag) {
        this.tag = tag;
    }


    public String getTag() {
        return this.tag;
    }

    public void setAction(String action) {
        this.action = action;
    }


    public String getAction() {
        return this.action;
    }

    @Override() public TagInfo clone() throws CloneNotSupportedException {
        return (TagInfo) super.clone();
    }

    /**
     * Builds a new LinkedHashMap on each call so the key order stays Tag, Action. Null fields are
     * kept as entries with null values rather than dropped.
     */
    protected Map<String, Object> getODataTypeAttributes() {
        final Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(Tag, this.tag);
        attributes.put(Action, this.action);
        return attributes;
    }

    public static TagInfoBuilder<?> builder() {
        return builder(new TagInfo());
    }

    public static TagInfoBuilder<?> builder(TagInfo instance) {
        return new TagInfoBuilder(instance);
    }

    /**
     * Each setter writes through to the wrapped TagInfo and returns the builder cast to T, so
     * setTag(...).setAction(...) chains. build returns the same object, so building twice yields
     * one shared instance.
     */
    public static class TagInfoBuilder<T extends TagInfoBuilder<T>> {
        private TagInfo instance;

        protected TagInfoBuilder(TagInfo instance) {
            this.instance = instance;
        }

        public TagInfo build() {
            return this.instance;
        }

        public T setTag(String tag) {
            this.instance.setTag(tag);
            return (T) this;
        }

        public T setAction(String action) {
            this.instance.setAction(action);
            return (T) this;
        }
    }
}
