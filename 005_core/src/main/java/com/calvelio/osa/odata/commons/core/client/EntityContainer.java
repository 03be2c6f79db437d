/*
 * Holds one entity together with named lists of reference strings. The public constructor starts
 * with no map and creates it on the first addReference, so getReferences returns null until then.
 * The Builder starts with an empty map and hands that same map to the container it builds.
 */
package com.calvelio.osa.odata.commons.core.client;

import com.calvelio.osa.odata.commons.core.AbstractEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityContainer {

    private AbstractEntity entity;
    private Map<String, List<String>> references;

    public EntityContainer(AbstractEntity entity) {
        this.entity = entity;
    }

    /**
     * Replaces any existing list for the name with a new mutable one-element list.
     */
    public void addReference(String name, String value) {
        if (references == null) {
            references = new HashMap<>();
        }

        references.put(name, new ArrayList<>(Arrays.asList(value)));
    }

    /**
     * Appends to an existing list for the name, or otherwise stores the caller's list itself. A
     * later append for that name then changes the caller's list, and it throws
     * UnsupportedOperationException if that list is fixed-size.
     */
    public void addReference(String name, List<String> values) {
        if (references == null) {
            references = new HashMap<>();
        }

        if (references.containsKey(name)) {
            references.get(name).addAll(values);
        } else {
            references.put(name, values);
        }
    }

    public AbstractEntity getEntity() {
        return entity;
    }

    public Map<String, List<String>> getReferences() {
        return references;
    }

    private EntityContainer(Builder builder) {
        this.entity = builder.entity;
        this.references = builder.references;
    }

    public static class Builder {

        private AbstractEntity entity;
        private Map<String, List<String>> references = new HashMap<>();

        public Builder(AbstractEntity entity) {
            this.entity = entity;
        }

        public EntityContainer build() {
            EntityContainer container = new EntityContainer(this);
            return container;
        }

        public Builder addReference(String name, String value) {
            references.put(name, new ArrayList<>(Arrays.asList(value)));
            return this;
        }


        public Builder addReference(String name, List<String> values) {
            if (references.containsKey(name)) {
                references.get(name).addAll(values);
            } else {
                references.put(name, values);
            }

            return this;
        }
    }
}
