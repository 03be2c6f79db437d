/*
 * Carries the list of ids that a request named but that were not found, as a fault built on
 * CommonClientFault. The object is filled through setters or a fluent builder that writes straight
 * into one instance, and getODataTypeAttributes reports the id list under the key "Id" together
 * with the entries the parent supplies.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

/**
 * Generated class for {@code IdNotFoundFault} complex type.
 */
@MappedNamespace(name = "common")
public class IdNotFoundFault extends CommonClientFault {

    private static final long serialVersionUID = 54L;

    public static final String Id = "Id";

    /**
     * @param id list of ids that were not found on the service
     */
    @Valid
    private List<CommonId> id;

    /**
     * See {@link #id}.
     */
    public void setId(final List<CommonId> id) {
        this.id = id;
    }

    /**
     * See {@link #id}.
     */
    public List<CommonId> getId() {
        return id;
    }

    @Override
    public IdNotFoundFault clone() throws CloneNotSupportedException {
        return (IdNotFoundFault) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        // Starts from the parent's map and adds to it, so that map must accept put, and an "Id"
        // key already in it would be overwritten.
        Map<String, Object> attributes = super.getODataTypeAttributes();
        attributes.put(Id, id);
        return attributes;
    }

    public static IdNotFoundFaultBuilder<?> builder() {
        return builder(new IdNotFoundFault());
    }

    /**
     * Wraps the given object without copying it, so every setter call on the builder changes that
     * caller-held instance.
     */
    public static IdNotFoundFaultBuilder<?> builder(final IdNotFoundFault instance) {
        return new IdNotFoundFaultBuilder<>(instance);
    }

    public static class IdNotFoundFaultBuilder<T extends IdNotFoundFaultBuilder<T>> extends CommonClientFaultBuilder<T> {

        private IdNotFoundFault instance;

        protected IdNotFoundFaultBuilder(final IdNotFoundFault instance) {
            super(instance);
            this.instance = instance;
        }

        public IdNotFoundFault build() {
            return instance;
        }

        /**
         * @param id list of ids that were not found on the service
         */
        @SuppressWarnings("unchecked")
        public T setId(final List<CommonId> id) {
            instance.setId(id);
            return (T) this;
        }
    }
}
