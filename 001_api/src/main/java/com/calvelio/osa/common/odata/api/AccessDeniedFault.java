/*
 * Concrete client fault type for access-denied conditions. It adds no data of its own, so its
 * attribute map is exactly the inherited fault map. Its builder only narrows build() to return
 * AccessDeniedFault.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
 *
 * AccessDeniedFault
 *
 */

@MappedNamespace(name = "common")
public class AccessDeniedFault extends CommonClientFault {

    private static final long serialVersionUID = 54L;

    @Override
    public AccessDeniedFault clone() throws CloneNotSupportedException {
        return (AccessDeniedFault) super.clone();
    }

    @Override
    protected Map<String,Object> getODataTypeAttributes() {
        Map<String,Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static AccessDeniedFaultBuilder<?> builder() {
        // Starts from a new fault with all fields null; the overload below lets callers keep
        // filling an existing one.
        return builder(new AccessDeniedFault());
    }

    public static AccessDeniedFaultBuilder<?> builder(AccessDeniedFault instance) {
        // Raw constructor call, so the result is typed only as AccessDeniedFaultBuilder<?>.
        // Chained inherited setters still return a builder of this class, so build() yields
        // AccessDeniedFault.
        return new AccessDeniedFaultBuilder(instance);
    }

    public static class AccessDeniedFaultBuilder<T extends AccessDeniedFaultBuilder<T>> extends CommonClientFault.CommonClientFaultBuilder<T> {
        
        private AccessDeniedFault instance;

        protected AccessDeniedFaultBuilder(AccessDeniedFault instance) {
            super(instance);
            this.instance = instance;
        }

        public AccessDeniedFault build() {
            return instance;
        }
    
    }
        
}
