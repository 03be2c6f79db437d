/*
 * An AbstractId subtype in the "common" namespace that adds no fields, so its attribute map is
 * exactly the parent's.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

@MappedNamespace(name = "common")
public class SecurityDomainId extends AbstractId {
    private static final long serialVersionUID = 54L;

    /**
     * Casts the parent's clone result so callers get a SecurityDomainId directly.
     */
    @Override() public SecurityDomainId clone() throws CloneNotSupportedException {
        return (SecurityDomainId) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        final Map<String, Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static SecurityDomainIdBuilder<?> builder() {
        return builder(new SecurityDomainId());
    }

    public static SecurityDomainIdBuilder<?> builder(SecurityDomainId instance) {
        return new SecurityDomainIdBuilder(instance);
    }

    /**
     * The builder passes the instance to the AbstractId builder, whose inherited setters act on
     * it. It keeps its own typed reference so build returns SecurityDomainId without a cast.
     */
    public static class SecurityDomainIdBuilder<T extends SecurityDomainIdBuilder<T>>
            extends AbstractId.AbstractIdBuilder<T> {
        private SecurityDomainId instance;

        protected SecurityDomainIdBuilder(SecurityDomainId instance) {
            super(instance);
            this.instance = instance;
        }

        public SecurityDomainId build() {
            return this.instance;
        }
    }
}
