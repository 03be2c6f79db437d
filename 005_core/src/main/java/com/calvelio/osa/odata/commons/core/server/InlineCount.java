package com.calvelio.osa.odata.commons.core.server;

/**
 * Defines the possible query options for the $inlinecount query parameter.
 */
public enum InlineCount {
    /**
     * No inline count.
     */
    NONE,

    /**
     * The inline count number of elements in the feed will be returned.
     */
    ALLPAGES;

    /**
     * Returns the inline count options for a given string parameter.
     * @param m The parameter name, as a raw string.
     * @return The corresponding count.
     * @throws IllegalArgumentException if {@code m} represents an unsupported inline-count method.
     */
    public static InlineCount fromString(String m) {
        // Matching ignores case; null or any other name throws.
        InlineCount result;
        if ("none".equalsIgnoreCase(m)) {
            result = NONE;
        } else if ("allpages".equalsIgnoreCase(m)) {
            result = ALLPAGES;
        } else {
            throw new IllegalArgumentException("unsupported OData InlineCount name: " + m);
        }
        return result;
    }
}
