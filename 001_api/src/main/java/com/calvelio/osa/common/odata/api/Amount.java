/*
 * Quantity paired with a unit from Units, both marked @NotNull. The class stores them through
 * plain setters and exports them as a two-entry attribute map. Its chaining builder fills one
 * Amount in place.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *
 * Amount
 *
 */

@MappedNamespace(name = "common")
public class Amount extends ODataType {

    private static final long serialVersionUID = 54L;

    public static final String Quantity = "Quantity";
    public static final String Unit = "Unit";

    @Valid
    @NotNull
    private Double quantity;

    @Valid
    @NotNull
    private Units unit;

    /**
     *
     * <b>Mapped as:</b> <u>Quantity</u> cannot be null
     * 
     * 
     * @param quantity
     */
    public void setQuantity( Double quantity) {
        // A boxed Double, so null is possible until validation runs; no rounding or range check is
        // applied.
        this.quantity = quantity;
    }

    public Double getQuantity() {
        return quantity;
    }

    /**
     *
     * <b>Mapped as:</b> <u>Unit</u> cannot be null
     * 
     * 
     * @param unit
     */
    public void setUnit( Units unit) {
        this.unit = unit;
    }

    public Units getUnit() {
        return unit;
    }

    @Override
    public Amount clone() throws CloneNotSupportedException {
        return (Amount) super.clone();
    }

    protected Map<String,Object> getODataTypeAttributes() {
        // The LinkedHashMap keeps Quantity before Unit. For quantity 2.5 with no unit set, the map
        // is {Quantity=2.5, Unit=null}.
        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        attributes.put(Quantity, quantity);
        attributes.put(Unit, unit);
        return attributes;
    }

    public static AmountBuilder<?> builder() {
        // New empty Amount; both fields stay null until set.
        return builder(new Amount());
    }

    public static AmountBuilder<?> builder(Amount instance) {
        return new AmountBuilder(instance);
    }

    public static class AmountBuilder<T extends AmountBuilder<T>> {
        
        private Amount instance;

        protected AmountBuilder(Amount instance) {
            this.instance = instance;
        }

        /**
         * Hands back the same object the setters wrote to.
         */
        public Amount build() {
            return instance;
        }
    
        public T setQuantity(Double quantity) {
            instance.setQuantity(quantity);
            return (T) this;
        }
    
        public T setUnit(Units unit) {
            instance.setUnit(unit);
            return (T) this;
        }
    
    }
        
}
