/*
 * Defines a CommonClientFault subtype with no fields of its own, used as a distinct fault type
 * whose clone and builder methods return that type.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
 * Generated class for {@code InvalidUserFault} complex type.
 */
@MappedNamespace(name = "common")
public class InvalidUserFault extends CommonClientFault {

    private static final long serialVersionUID = 54L;

    @Override
    public InvalidUserFault clone() throws CloneNotSupportedException {
        // The cast holds only when the parent's clone returns an object of this runtime class.
        return (InvalidUserFault) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        // Returns the parent's attributes untouched, since this type adds no fields.
        Map<String, Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static InvalidUserFaultBuilder<?> builder() {
        return builder(new InvalidUserFault());
    }

    /**
     * Wraps the given fault without copying it, so the builder's setters and build act on that
     * same object.
     */
    public static InvalidUserFaultBuilder<?> builder(final InvalidUserFault instance) {
        return new InvalidUserFaultBuilder<>(instance);
    }

    public static class InvalidUserFaultBuilder<T extends InvalidUserFaultBuilder<T>>
            extends CommonClientFaultBuilder<T> {

        private InvalidUserFault instance;

        protected InvalidUserFaultBuilder(final InvalidUserFault instance) {
            super(instance);
            this.instance = instance;
        }

        public InvalidUserFault build() {
            return instance;
        }
    }
}
