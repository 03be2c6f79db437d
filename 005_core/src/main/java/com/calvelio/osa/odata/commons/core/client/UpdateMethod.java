package com.calvelio.osa.odata.commons.core.client;

/**
 * Utility enum to represent the HTTP method used by update operations.
 * 
 */
public enum UpdateMethod {
	PUT, PATCH;

    /**
     * Matching ignores case. Any other value, including null, throws IllegalArgumentException, so
     * the result is never null.
     */
    public static UpdateMethod fromString(final String m) {
        UpdateMethod result = null;
        if ("put".equalsIgnoreCase(m)) {
            result = PUT;
        } else if ("patch".equalsIgnoreCase(m)) {
            result = PATCH;
        } else {
            throw new IllegalArgumentException(
                    "unsupported OData HTTP method name: " + m);
        }

        return result;
    }

}
