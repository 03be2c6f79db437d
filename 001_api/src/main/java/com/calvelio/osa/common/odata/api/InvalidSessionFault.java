/*
 * Defines a CommonClientFault subtype with no fields of its own, so it is told apart from its
 * parent only by its runtime type and by clone and builder methods that return that type.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
 * Generated class for {@code InvalidSessionFault} complex type.
 */
@MappedNamespace(name = "common")
public class InvalidSessionFault extends CommonClientFault {

    private static final long serialVersionUID = 54L;

    @Override
    public InvalidSessionFault clone() throws CloneNotSupportedException {
        return (InvalidSessionFault) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        // Passes the parent's attributes through unchanged; a field added here must be put into
        // this map to be reported.
        Map<String, Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static InvalidSessionFaultBuilder<?> builder() {
        return builder(new InvalidSessionFault());
    }

    public static InvalidSessionFaultBuilder<?> builder(final InvalidSessionFault instance) {
        return new InvalidSessionFaultBuilder<>(instance);
    }

    public static class InvalidSessionFaultBuilder<T extends InvalidSessionFaultBuilder<T>>
            extends CommonClientFaultBuilder<T> {

        private InvalidSessionFault instance;

        /**
         * Hands the instance to the parent builder as well, so inherited setters and this
         * builder's own methods act on one object.
         */
        protected InvalidSessionFaultBuilder(final InvalidSessionFault instance) {
            super(instance);
            this.instance = instance;
        }

        public InvalidSessionFault build() {
            return instance;
        }
    }
}
