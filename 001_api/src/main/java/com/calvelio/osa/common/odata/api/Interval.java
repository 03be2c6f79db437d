/*
 * Holds a single start timestamp as an OData complex type that inherits no attribute fields.
 * Values go in through setters or through a builder that writes into one shared instance, and
 * getODataTypeAttributes reports the timestamp under the key "StartedOn".
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generated class for {@code Interval} complex type.
 */
@MappedNamespace(name = "common")
public class Interval extends ODataType {

    private static final long serialVersionUID = 54L;

    public static final String StartedOn = "StartedOn";

    /**
     * @param startedOn the date and time the interval started
     */
    @Valid
    @NotNull
    private ZonedDateTime startedOn;

    /**
     * See {@link #startedOn}.
     */
    public void setStartedOn(final ZonedDateTime startedOn) {
        // The NotNull rule is not checked here, so a null start passes until bean validation runs
        // on the object.
        this.startedOn = startedOn;
    }

    /**
     * See {@link #startedOn}.
     */
    public ZonedDateTime getStartedOn() {
        return startedOn;
    }

    @Override
    public Interval clone() throws CloneNotSupportedException {
        return (Interval) super.clone();
    }

    protected Map<String, Object> getODataTypeAttributes() {
        // A fresh insertion-ordered map, since no parent attributes are merged in; it always holds
        // exactly one entry, even when startedOn is null.
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(StartedOn, startedOn);
        return attributes;
    }

    public static IntervalBuilder<?> builder() {
        return builder(new Interval());
    }

    public static IntervalBuilder<?> builder(final Interval instance) {
        return new IntervalBuilder<>(instance);
    }

    public static class IntervalBuilder<T extends IntervalBuilder<T>> {

        private Interval instance;

        protected IntervalBuilder(final Interval instance) {
            this.instance = instance;
        }

        /**
         * Returns the object wrapped at construction, so a second build call yields the same
         * instance and later setter calls still change it.
         */
        public Interval build() {
            return instance;
        }

        /**
         * @param startedOn the date and time the interval started
         */
        @SuppressWarnings("unchecked")
        public T setStartedOn(final ZonedDateTime startedOn) {
            instance.setStartedOn(startedOn);
            return (T) this;
        }
    }
}
