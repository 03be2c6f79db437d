package com.calvelio.osa.commons.security;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;

/**
 * Builds the id wrapper types (SecurityDomainId, SubjectId, LoginId, UserKey, Domain, ...) through
 * their no-argument constructor and setId(String).
 */
public final class IdFactory {

    private IdFactory() {
    }

    /**
     * @return a new instance carrying the id, or null when the id is null
     */
    public static <T> T createId(Class<T> type, String id) {
        if (id == null) {
            return null;
        }
        try {
            T result = type.getDeclaredConstructor().newInstance();
            type.getMethod("setId", String.class).invoke(result, id);
            return result;
        } catch (ReflectiveOperationException e) {
            throw new OsaRuntimeException("Cannot create " + type.getName() + " for id " + id, e);
        }
    }
}
