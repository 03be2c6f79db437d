/*
 * Identifier type for channels that reuses AbstractId unchanged. Its attribute map is the single
 * Id entry, and its builder only narrows build() so it returns ChannelId.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
 *
 * ChannelId
 *
 */

@MappedNamespace(name = "common")
public class ChannelId extends AbstractId {

    private static final long serialVersionUID = 54L;

    @Override
    public ChannelId clone() throws CloneNotSupportedException {
        return (ChannelId) super.clone();
    }

    @Override
    protected Map<String,Object> getODataTypeAttributes() {
        Map<String,Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static ChannelIdBuilder<?> builder() {
        // New empty ChannelId whose id stays null until setId is called on the builder.
        return builder(new ChannelId());
    }

    public static ChannelIdBuilder<?> builder(ChannelId instance) {
        return new ChannelIdBuilder(instance);
    }

    public static class ChannelIdBuilder<T extends ChannelIdBuilder<T>> extends AbstractId.AbstractIdBuilder<T> {
        
        private ChannelId instance;

        protected ChannelIdBuilder(ChannelId instance) {
            super(instance);
            this.instance = instance;
        }

        public ChannelId build() {
            return instance;
        }
    
    }
        
}
