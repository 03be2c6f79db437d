/*
 * General identifier type that adds nothing to AbstractId. It exports only the Id attribute, and
 * its builder narrows build() to return CommonId.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
 *
 * CommonId
 *
 */

@MappedNamespace(name = "common")
public class CommonId extends AbstractId {

    private static final long serialVersionUID = 54L;

    @Override
    public CommonId clone() throws CloneNotSupportedException {
        return (CommonId) super.clone();
    }

    @Override
    protected Map<String,Object> getODataTypeAttributes() {
        Map<String,Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static CommonIdBuilder<?> builder() {
        // New CommonId with a null id until setId is called.
        return builder(new CommonId());
    }

    public static CommonIdBuilder<?> builder(CommonId instance) {
        return new CommonIdBuilder(instance);
    }

    public static class CommonIdBuilder<T extends CommonIdBuilder<T>> extends AbstractId.AbstractIdBuilder<T> {
        
        /**
         * Same object as the parent builder's, kept at this type so build() needs no cast.
         */
        private CommonId instance;

        protected CommonIdBuilder(CommonId instance) {
            super(instance);
            this.instance = instance;
        }

        public CommonId build() {
            return instance;
        }
    
    }
        
}
