/*
 * Maps three subscription levels to the fixed integers 0 to 2, with valueOf(int) looking them up
 * through a static table.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.HashMap;
import java.util.Map;

@MappedNamespace(name = "common")
public enum SubscriptionLevel {
    Subscribed(0), Unsubscribed(1), All(2),;

    private int value;

    SubscriptionLevel(int value) {
        this.value = value;
    }

    /**
     * Returns null for a number no constant has. For example, valueOf(1) gives Unsubscribed and
     * valueOf(3) gives null.
     */
    public static SubscriptionLevel valueOf(int value) {
        return map.get(value);
    }

    public int getValue() {
        return value;
    }

    private static Map<Integer, SubscriptionLevel> map = new HashMap<>();

    static {
        for (final SubscriptionLevel _enum : SubscriptionLevel.values()) {
            map.put(_enum.value, _enum);
        }
    }

}
