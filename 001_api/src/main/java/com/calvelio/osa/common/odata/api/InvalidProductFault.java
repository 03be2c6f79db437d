/*
 * Tells a client that the product it asked for is not valid and lists the products that may be
 * requested instead. The list sits on top of CommonClientFault's fields and is reported under the
 * key "AvailableProducts"; both the setter and the builder store the caller's list reference
 * rather than a copy.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

/**
 * Generated class for {@code InvalidProductFault} complex type.
 * <p/>
 * Faults can choose to extend CommonClientFault
 */
@MappedNamespace(name = "common")
public class InvalidProductFault extends CommonClientFault {

    private static final long serialVersionUID = 54L;

    public static final String AvailableProducts = "AvailableProducts";

    /**
     * A list of available products that can be requested.
     */
    @Valid
    private List<ProductInfo> availableProducts;

    /**
     * See {@link #availableProducts}.
     */
    public void setAvailableProducts(final List<ProductInfo> availableProducts) {
        this.availableProducts = availableProducts;
    }

    /**
     * See {@link #availableProducts}.
     */
    public List<ProductInfo> getAvailableProducts() {
        return availableProducts;
    }

    @Override
    public InvalidProductFault clone() throws CloneNotSupportedException {
        return (InvalidProductFault) super.clone();
    }

    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        // The parent's map is extended in place, so it must accept put, and a parent entry named
        // "AvailableProducts" would be overwritten.
        Map<String, Object> attributes = super.getODataTypeAttributes();
        attributes.put(AvailableProducts, availableProducts);
        return attributes;
    }

    public static InvalidProductFaultBuilder<?> builder() {
        return builder(new InvalidProductFault());
    }

    /**
     * Wraps an existing fault so that further builder calls update it; the no-argument builder()
     * passes a new, empty fault here.
     */
    public static InvalidProductFaultBuilder<?> builder(final InvalidProductFault instance) {
        return new InvalidProductFaultBuilder<>(instance);
    }

    public static class InvalidProductFaultBuilder<T extends InvalidProductFaultBuilder<T>>
            extends CommonClientFaultBuilder<T> {

        private InvalidProductFault instance;

        protected InvalidProductFaultBuilder(final InvalidProductFault instance) {
            super(instance);
            this.instance = instance;
        }

        /**
         * Returns the wrapped object itself, so repeated calls give the same instance.
         */
        public InvalidProductFault build() {
            return instance;
        }

        /**
         * A list of available products that can be requested.
         */
        @SuppressWarnings("unchecked")
        public T setAvailableProducts(final List<ProductInfo> availableProducts) {
            instance.setAvailableProducts(availableProducts);
            return (T) this;
        }
    }
}
