/*
 * Reports a type string that a client supplied and that is not accepted, as a CommonClientFault
 * with one extra field. The string is set through a setter or the fluent builder, and
 * getODataTypeAttributes reports it under the key "InvalidType" beside the parent's entries.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

/**
 * Generated class for {@code InvalidTypeFault} complex type.
 */
@MappedNamespace(name = "common")
public class InvalidTypeFault extends CommonClientFault {

    private static final long serialVersionUID = 54L;

    public static final String InvalidType = "InvalidType";

    /**
     * @param invalidType The value of the invalid type string
     */
    @Valid
    @NotNull
    private String invalidType;

    /**
     * See {@link #invalidType}.
     */
    public void setInvalidType(final String invalidType) {
        // NotNull on the field is not enforced here, so a null passes until bean validation runs.
        this.invalidType = invalidType;
    }

    /**
     * See {@link #invalidType}.
     */
    public String getInvalidType() {
        return invalidType;
    }

    @Override
    public InvalidTypeFault clone() throws CloneNotSupportedException {
        return (InvalidTypeFault) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        // Reuses the parent's map rather than a new one, so the result holds the parent's entries
        // plus this one; the map must accept put.
        Map<String, Object> attributes = super.getODataTypeAttributes();
        attributes.put(InvalidType, invalidType);
        return attributes;
    }

    public static InvalidTypeFaultBuilder<?> builder() {
        return builder(new InvalidTypeFault());
    }

    public static InvalidTypeFaultBuilder<?> builder(final InvalidTypeFault instance) {
        return new InvalidTypeFaultBuilder<>(instance);
    }

    /**
     * Self-typed so that chained calls mixing setInvalidType with parent setters keep returning
     * this builder type.
     */
    public static class InvalidTypeFaultBuilder<T extends InvalidTypeFaultBuilder<T>>
            extends CommonClientFaultBuilder<T> {

        private InvalidTypeFault instance;

        protected InvalidTypeFaultBuilder(final InvalidTypeFault instance) {
            super(instance);
            this.instance = instance;
        }

        public InvalidTypeFault build() {
            return instance;
        }

        /**
         * @param invalidType The value of the invalid type string
         */
        @SuppressWarnings("unchecked")
        public T setInvalidType(final String invalidType) {
            instance.setInvalidType(invalidType);
            return (T) this;
        }
    }
}
