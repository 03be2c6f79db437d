/*
 * Abstract base for client fault messages in the common namespace. It adds no fields, so its
 * attribute map and builder pass straight through to the inherited fault behaviour. The concrete
 * client faults extend both this class and its builder.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
 *
 * AbstractClientFault
 *
 */

@MappedNamespace(name = "common")
public abstract class AbstractClientFault extends AbstractFault {

    private static final long serialVersionUID = 54L;

    @Override
    public AbstractClientFault clone() throws CloneNotSupportedException {
        return (AbstractClientFault) super.clone();
    }

    @Override
    protected Map<String,Object> getODataTypeAttributes() {
        Map<String,Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static class AbstractClientFaultBuilder<T extends AbstractClientFaultBuilder<T>> extends AbstractFault.AbstractFaultBuilder<T> {
        
        /**
         * Points to the same object that was passed up the builder chain, so build() can return it
         * as AbstractClientFault without a cast.
         */
        private AbstractClientFault instance;

        protected AbstractClientFaultBuilder(AbstractClientFault instance) {
            super(instance);
            this.instance = instance;
        }

        public AbstractClientFault build() {
            return instance;
        }
    
    }
        
}
