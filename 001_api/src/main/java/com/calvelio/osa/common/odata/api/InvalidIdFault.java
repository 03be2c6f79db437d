package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

/**
 * Generated class for {@code InvalidIdFault} complex type.
 * <p/>
 * Faults can choose to extend CommonClientFault
 */
@MappedNamespace(name = "common")
public class InvalidIdFault extends CommonClientFault {

    private static final long serialVersionUID = 54L;

    public static final String Ids = "Ids";

    /**
     * @param ids a list of ids that had invalid syntax
     */
    @Valid
    private List<CommonId> ids;

    /**
     * See {@link #ids}.
     */
    public void setIds(final List<CommonId> ids) {
        // The list is stored by reference without a copy, and null is accepted.
        this.ids = ids;
    }

    /**
     * See {@link #ids}.
     */
    public List<CommonId> getIds() {
        return ids;
    }

    @Override
    public InvalidIdFault clone() throws CloneNotSupportedException {
        return (InvalidIdFault) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        // The key here is "Ids", while IdNotFoundFault uses "Id" for its own list of ids.
        Map<String, Object> attributes = super.getODataTypeAttributes();
        attributes.put(Ids, ids);
        return attributes;
    }

    public static InvalidIdFaultBuilder<?> builder() {
        return builder(new InvalidIdFault());
    }

    public static InvalidIdFaultBuilder<?> builder(final InvalidIdFault instance) {
        return new InvalidIdFaultBuilder<>(instance);
    }

    /**
     * Inherited setters from CommonClientFaultBuilder return this builder type through T.
     */
    public static class InvalidIdFaultBuilder<T extends InvalidIdFaultBuilder<T>> extends CommonClientFaultBuilder<T> {

        private InvalidIdFault instance;

        protected InvalidIdFaultBuilder(final InvalidIdFault instance) {
            super(instance);
            this.instance = instance;
        }

        public InvalidIdFault build() {
            return instance;
        }

        /**
         * @param ids a list of ids that had invalid syntax
         */
        @SuppressWarnings("unchecked")
        public T setIds(final List<CommonId> ids) {
            instance.setIds(ids);
            return (T) this;
        }
    }
}
