package com.calvelio.osa.odata.commons.core;

/**
 * Entity types will be updated either via {@link #REPLACE} or {@link #PATCH} methods based on if it is an entity with missing (null)
 * values or only modified values.
 */
public enum UpdateType {
    /**
     * Declaration order fixes ordinal(): REPLACE is 0, PATCH is 1.
     */
    REPLACE,
    PATCH
}
