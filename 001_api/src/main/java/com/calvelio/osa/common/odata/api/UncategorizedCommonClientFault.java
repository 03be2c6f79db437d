/*
 * Another CommonClientFault subtype in the "common" namespace that declares no fields; it differs
 * from the parent only in its concrete type.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

@MappedNamespace(name = "common")
public class UncategorizedCommonClientFault extends CommonClientFault {
    private static final long serialVersionUID = 54L;

    /**
     * Narrows the parent's clone result so callers get this type back without a cast.
     */
    @Override() public UncategorizedCommonClientFault clone() throws CloneNotSupportedException {
        return (UncategorizedCommonClientFault) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        final Map<String, Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static UncategorizedCommonClientFaultBuilder<?> builder() {
        return builder(new UncategorizedCommonClientFault());
    }

    public static UncategorizedCommonClientFaultBuilder<?> builder(UncategorizedCommonClientFault instance) {
        return new UncategorizedCommonClientFaultBuilder(instance);
    }

    /**
     * The builder hands the instance to CommonClientFaultBuilder, whose setters then act on it. It
     * keeps its own typed reference so build returns this subtype rather than the parent type.
     */
    public static class UncategorizedCommonClientFaultBuilder<T extends UncategorizedCommonClientFaultBuilder<T>>
            extends CommonClientFault.CommonClientFaultBuilder<T> {
        private UncategorizedCommonClientFault instance;

        protected UncategorizedCommonClientFaultBuilder(UncategorizedCommonClientFault instance) {
            super(instance);
            this.instance = instance;
        }

        public UncategorizedCommonClientFault build() {
            return this.instance;
        }
    }
}
