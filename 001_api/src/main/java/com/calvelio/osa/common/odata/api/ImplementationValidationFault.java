/*
 * Declares a ValidationFault subtype with no fields of its own, so it differs from its parent only
 * in its runtime type and in the clone and builder methods that return that type.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
 * Generated class for {@code ImplementationValidationFault} complex type.
 */
@MappedNamespace(name = "common")
public class ImplementationValidationFault extends ValidationFault {

    private static final long serialVersionUID = 54L;

    @Override
    public ImplementationValidationFault clone() throws CloneNotSupportedException {
        return (ImplementationValidationFault) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        // Returns the parent's attributes unchanged; a field added here must be put into this map
        // before it appears in the result.
        Map<String, Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static ImplementationValidationFaultBuilder<?> builder() {
        return builder(new ImplementationValidationFault());
    }

    public static ImplementationValidationFaultBuilder<?> builder(final ImplementationValidationFault instance) {
        return new ImplementationValidationFaultBuilder<>(instance);
    }

    /**
     * Self-typed so that setters inherited from ValidationFaultBuilder return this builder type;
     * both levels hold the same instance that is passed to the constructor.
     */
    public static class ImplementationValidationFaultBuilder<T extends ImplementationValidationFaultBuilder<T>>
            extends ValidationFaultBuilder<T> {

        private ImplementationValidationFault instance;

        protected ImplementationValidationFaultBuilder(final ImplementationValidationFault instance) {
            super(instance);
            this.instance = instance;
        }

        public ImplementationValidationFault build() {
            return instance;
        }
    }
}
