/*
 * A CommonClientFault subtype in the "common" namespace with no fields of its own, so its
 * attributes and builder setters are the parent's.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

@MappedNamespace(name = "common")
public class UnauthenticatedFault extends CommonClientFault {
    private static final long serialVersionUID = 54L;

    @Override() public UnauthenticatedFault clone() throws CloneNotSupportedException {
        return (UnauthenticatedFault) super.clone();
    }

    /**
     * Adds nothing to the parent's attribute map and returns it as is.
     */
    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        final Map<String, Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static UnauthenticatedFaultBuilder<?> builder() {
        return builder(new UnauthenticatedFault());
    }

    public static UnauthenticatedFaultBuilder<?> builder(UnauthenticatedFault instance) {
        return new UnauthenticatedFaultBuilder(instance);
    }

    /**
     * Passes the instance up so the inherited CommonClientFault setters fill it. It keeps its own
     * typed reference so build yields UnauthenticatedFault without a cast.
     */
    public static class UnauthenticatedFaultBuilder<T extends UnauthenticatedFaultBuilder<T>>
            extends CommonClientFault.CommonClientFaultBuilder<T> {
        private UnauthenticatedFault instance;

        protected UnauthenticatedFaultBuilder(UnauthenticatedFault instance) {
            super(instance);
            this.instance = instance;
        }

        public UnauthenticatedFault build() {
            return this.instance;
        }
    }
}
