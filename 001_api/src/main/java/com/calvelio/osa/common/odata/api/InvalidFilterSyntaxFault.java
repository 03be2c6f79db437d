/*
 * Reports a client filter that could not be used, pairing the filter as received with an example
 * of working syntax. It extends CommonClientFault, and getODataTypeAttributes adds the two strings
 * under "RequestedFilter" and "CorrectFilterSyntax" to the map the parent returns. Instances are
 * filled through setters or through a fluent builder that changes one object in place.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

/**
 * Generated class for {@code InvalidFilterSyntaxFault} complex type.
 */
@MappedNamespace(name = "common")
public class InvalidFilterSyntaxFault extends CommonClientFault {

    private static final long serialVersionUID = 54L;

    /**
     * These constants are the map keys used in getODataTypeAttributes, so renaming one changes the
     * key that readers of the attribute map see.
     */
    public static final String RequestedFilter = "RequestedFilter";
    public static final String CorrectFilterSyntax = "CorrectFilterSyntax";

    /**
     * @param requestedFilter value of the filter that was used
     */
    @Valid
    @NotNull
    private String requestedFilter;

    /**
     * @param correctFilterSyntax an example filter that would work
     */
    @Valid
    @NotNull
    private String correctFilterSyntax;

    /**
     * See {@link #requestedFilter}.
     */
    public void setRequestedFilter(final String requestedFilter) {
        // There is no null check here; both fields carry NotNull, which holds only once bean
        // validation is applied.
        this.requestedFilter = requestedFilter;
    }

    /**
     * See {@link #requestedFilter}.
     */
    public String getRequestedFilter() {
        return requestedFilter;
    }

    /**
     * See {@link #correctFilterSyntax}.
     */
    public void setCorrectFilterSyntax(final String correctFilterSyntax) {
        this.correctFilterSyntax = correctFilterSyntax;
    }

    /**
     * See {@link #correctFilterSyntax}.
     */
    public String getCorrectFilterSyntax() {
        return correctFilterSyntax;
    }

    @Override
    public InvalidFilterSyntaxFault clone() throws CloneNotSupportedException {
        return (InvalidFilterSyntaxFault) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        // The parent's map is reused and extended, so it must be mutable; the two entries are put
        // after the parent's, and a parent key with the same name would be replaced.
        Map<String, Object> attributes = super.getODataTypeAttributes();
        attributes.put(RequestedFilter, requestedFilter);
        attributes.put(CorrectFilterSyntax, correctFilterSyntax);
        return attributes;
    }

    public static InvalidFilterSyntaxFaultBuilder<?> builder() {
        return builder(new InvalidFilterSyntaxFault());
    }

    public static InvalidFilterSyntaxFaultBuilder<?> builder(final InvalidFilterSyntaxFault instance) {
        return new InvalidFilterSyntaxFaultBuilder<>(instance);
    }

    /**
     * T is the concrete builder type, so setRequestedFilter and the inherited
     * CommonClientFaultBuilder setters chain without casts; the unchecked cast to T is correct
     * only when T names this builder's own class or a subclass of it.
     */
    public static class InvalidFilterSyntaxFaultBuilder<T extends InvalidFilterSyntaxFaultBuilder<T>>
            extends CommonClientFaultBuilder<T> {

        private InvalidFilterSyntaxFault instance;

        protected InvalidFilterSyntaxFaultBuilder(final InvalidFilterSyntaxFault instance) {
            super(instance);
            this.instance = instance;
        }

        public InvalidFilterSyntaxFault build() {
            return instance;
        }

        /**
         * @param requestedFilter value of the filter that was used
         */
        @SuppressWarnings("unchecked")
        public T setRequestedFilter(final String requestedFilter) {
            instance.setRequestedFilter(requestedFilter);
            return (T) this;
        }

        /**
         * @param correctFilterSyntax an example filter that would work
         */
        @SuppressWarnings("unchecked")
        public T setCorrectFilterSyntax(final String correctFilterSyntax) {
            instance.setCorrectFilterSyntax(correctFilterSyntax);
            return (T) this;
        }
    }
}
