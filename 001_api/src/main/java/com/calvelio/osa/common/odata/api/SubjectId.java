/*
 * An AbstractId subtype in the "common" namespace with no fields of its own, so everything it
 * reports and builds comes from AbstractId.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

@MappedNamespace(name = "common")
public class SubjectId extends AbstractId {
    private static final long serialVersionUID = 54L;

    /**
     * Narrows the parent's clone result to SubjectId.
     */
    @Override() public SubjectId clone() throws CloneNotSupportedException {
        return (SubjectId) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        final Map<String, Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static SubjectIdBuilder<?> builder() {
        return builder(new SubjectId());
    }

    public static SubjectIdBuilder<?> builder(SubjectId instance) {
        return new SubjectIdBuilder(instance);
    }

    /**
     * Passing the instance to the AbstractId builder lets the inherited setters fill it. The extra
     * typed field lets build return SubjectId instead of the parent type.
     */
    public static class SubjectIdBuilder<T extends SubjectIdBuilder<T>>
            extends AbstractId.AbstractIdBuilder<T> {
        private SubjectId instance;

        protected SubjectIdBuilder(SubjectId instance) {
            super(instance);
            this.instance = instance;
        }

        public SubjectId build() {
            return this.instance;
        }
    }
}
