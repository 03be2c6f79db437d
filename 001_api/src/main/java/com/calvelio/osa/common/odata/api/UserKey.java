/*
 * An AbstractId subtype in the "common" namespace that adds no fields and reuses the parent's
 * attribute map as is.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

@MappedNamespace(name = "common")
public class UserKey extends AbstractId {
    private static final long serialVersionUID = 54L;

    /**
     * Narrows the parent's clone result to UserKey.
     */
    @Override() public UserKey clone() throws CloneNotSupportedException {
        return (UserKey) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        final Map<String, Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static UserKeyBuilder<?> builder() {
        return builder(new UserKey());
    }

    public static UserKeyBuilder<?> builder(UserKey instance) {
        return new UserKeyBuilder(instance);
    }

    /**
     * Hands the instance to the AbstractId builder for the inherited setters. It keeps a typed
     * reference so build returns a UserKey rather than the parent type.
     */
    public static class UserKeyBuilder<T extends UserKeyBuilder<T>>
            extends AbstractId.AbstractIdBuilder<T> {
        private UserKey instance;

        protected UserKeyBuilder(UserKey instance) {
            super(instance);
            this.instance = instance;
        }

        public UserKey build() {
            return this.instance;
        }
    }
}
