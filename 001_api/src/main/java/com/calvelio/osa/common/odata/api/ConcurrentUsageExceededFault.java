/*
 * Concrete client fault type that adds no fields to CommonClientFault. Its attribute map is the
 * inherited fault map unchanged. Its builder lets chains end in a ConcurrentUsageExceededFault
 * rather than a parent type.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
 *
 * ConcurrentUsageExceededFault
 *
 */

@MappedNamespace(name = "common")
public class ConcurrentUsageExceededFault extends CommonClientFault {

    private static final long serialVersionUID = 54L;

    @Override
    public ConcurrentUsageExceededFault clone() throws CloneNotSupportedException {
        return (ConcurrentUsageExceededFault) super.clone();
    }

    @Override
    protected Map<String,Object> getODataTypeAttributes() {
        Map<String,Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static ConcurrentUsageExceededFaultBuilder<?> builder() {
        // Wraps a new empty fault; pass an existing one to the overload below to keep editing it.
        return builder(new ConcurrentUsageExceededFault());
    }

    public static ConcurrentUsageExceededFaultBuilder<?> builder(ConcurrentUsageExceededFault instance) {
        // The builder keeps a reference, not a copy, so changes made through it land in the given
        // fault.
        return new ConcurrentUsageExceededFaultBuilder(instance);
    }

    public static class ConcurrentUsageExceededFaultBuilder<T extends ConcurrentUsageExceededFaultBuilder<T>> extends CommonClientFault.CommonClientFaultBuilder<T> {
        
        /**
         * Same object as the parent builders hold, kept at this type so build() can return it
         * directly.
         */
        private ConcurrentUsageExceededFault instance;

        protected ConcurrentUsageExceededFaultBuilder(ConcurrentUsageExceededFault instance) {
            super(instance);
            this.instance = instance;
        }

        public ConcurrentUsageExceededFault build() {
            return instance;
        }
    
    }
        
}
