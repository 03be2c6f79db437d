/*
 * Concrete client fault that AccessDeniedFault and ConcurrentUsageExceededFault extend. It adds no
 * fields, so its attributes come wholly from the fault hierarchy. Its builder only narrows
 * build().
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
 *
 * CommonClientFault
 *
 */

@MappedNamespace(name = "common")
public class CommonClientFault extends AbstractClientFault {

    private static final long serialVersionUID = 54L;

    @Override
    public CommonClientFault clone() throws CloneNotSupportedException {
        return (CommonClientFault) super.clone();
    }

    @Override
    protected Map<String,Object> getODataTypeAttributes() {
        Map<String,Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static CommonClientFaultBuilder<?> builder() {
        // Starts a builder on a new CommonClientFault whose fields are all null.
        return builder(new CommonClientFault());
    }

    public static CommonClientFaultBuilder<?> builder(CommonClientFault instance) {
        return new CommonClientFaultBuilder(instance);
    }

    public static class CommonClientFaultBuilder<T extends CommonClientFaultBuilder<T>> extends AbstractClientFault.AbstractClientFaultBuilder<T> {
        
        /**
         * Typed reference to the same object the parent builders hold, letting build() return
         * CommonClientFault without a cast.
         */
        private CommonClientFault instance;

        protected CommonClientFaultBuilder(CommonClientFault instance) {
            super(instance);
            this.instance = instance;
        }

        public CommonClientFault build() {
            return instance;
        }
    
    }
        
}
