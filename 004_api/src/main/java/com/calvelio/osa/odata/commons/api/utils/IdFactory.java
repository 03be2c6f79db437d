package com.calvelio.osa.odata.commons.api.utils;

import com.calvelio.osa.common.odata.api.AbstractId;

/**
 * Common place of ID generation.
 */
public class IdFactory {

    /**
     * Converts the serialized {@link String} id to a typed {@link AbstractId} instance.
     *
     * @param <T>
     *            type of the {@link AbstractId}
     * @param idType
     *            class of the {@link AbstractId} subtype to create
     * @param id
     *            serialized ID
     * @return {@link AbstractId} instance created from serialized id with typed interface,
     *         or null when id is null
     */
    public static <T extends AbstractId> T createId(final Class<T> idType, final String id) {
        
        // A null id returns null before instantiation, so idType need not be constructible in that
        // case.
        if (id == null) return null;
        
        T result = null;
        try {
            // Requires an accessible no-argument constructor; reflective failures are rethrown
            // unchecked.
            result = idType.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        
        result.setId(id);
        
        return result;
    }

}
