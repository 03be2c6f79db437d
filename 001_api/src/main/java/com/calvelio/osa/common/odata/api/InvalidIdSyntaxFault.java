package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

/**
 * Generated class for {@code InvalidIdSyntaxFault} complex type.
 */
@MappedNamespace(name = "common")
public class InvalidIdSyntaxFault extends CommonClientFault {

    private static final long serialVersionUID = 54L;

    /**
     * This "Id" key holds a single CommonId, whereas IdNotFoundFault uses the same key for a list.
     */
    public static final String Id = "Id";
    public static final String CorrectSyntax = "CorrectSyntax";

    /**
     * @param id The ID that was used in the invalid request
     */
    @Valid
    @NotNull
    private CommonId id;

    /**
     * Example of what a valid id would look like. This might be a Regex, CSV list, straight list, etc.
     *
     * @param correctSyntax an example id syntax that would work
     */
    @Valid
    private String correctSyntax;

    /**
     * See {@link #id}.
     */
    public void setId(final CommonId id) {
        // id is @NotNull and correctSyntax is optional; neither setter checks its value, so a
        // missing id only shows up on validation.
        this.id = id;
    }

    /**
     * See {@link #id}.
     */
    public CommonId getId() {
        return id;
    }

    /**
     * See {@link #correctSyntax}.
     */
    public void setCorrectSyntax(final String correctSyntax) {
        this.correctSyntax = correctSyntax;
    }

    /**
     * See {@link #correctSyntax}.
     */
    public String getCorrectSyntax() {
        return correctSyntax;
    }

    @Override
    public InvalidIdSyntaxFault clone() throws CloneNotSupportedException {
        return (InvalidIdSyntaxFault) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        // Parent entries come first, then Id, then CorrectSyntax, which is put even when null.
        Map<String, Object> attributes = super.getODataTypeAttributes();
        attributes.put(Id, id);
        attributes.put(CorrectSyntax, correctSyntax);
        return attributes;
    }

    public static InvalidIdSyntaxFaultBuilder<?> builder() {
        return builder(new InvalidIdSyntaxFault());
    }

    public static InvalidIdSyntaxFaultBuilder<?> builder(final InvalidIdSyntaxFault instance) {
        return new InvalidIdSyntaxFaultBuilder<>(instance);
    }

    public static class InvalidIdSyntaxFaultBuilder<T extends InvalidIdSyntaxFaultBuilder<T>>
            extends CommonClientFaultBuilder<T> {

        private InvalidIdSyntaxFault instance;

        /**
         * The parent builder and this field point at the same fault, so all setters fill one
         * object.
         */
        protected InvalidIdSyntaxFaultBuilder(final InvalidIdSyntaxFault instance) {
            super(instance);
            this.instance = instance;
        }

        public InvalidIdSyntaxFault build() {
            return instance;
        }

        /**
         * @param id The ID that was used in the invalid request
         */
        @SuppressWarnings("unchecked")
        public T setId(final CommonId id) {
            instance.setId(id);
            return (T) this;
        }

        /**
         * Example of what a valid id would look like. This might be a Regex, CSV list, straight list, etc.
         *
         * @param correctSyntax an example id syntax that would work
         */
        @SuppressWarnings("unchecked")
        public T setCorrectSyntax(final String correctSyntax) {
            instance.setCorrectSyntax(correctSyntax);
            return (T) this;
        }
    }
}
