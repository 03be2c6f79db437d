/*
 * Pairs four time units with the integers 0 to 3 and maps each number back to its unit.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.HashMap;
import java.util.Map;

@MappedNamespace(name = "common")
public enum TimeUnit {
    Minute(0), Hour(1), Day(2), Week(3),;

    private int value;

    TimeUnit(int value) {
        this.value = value;
    }

    public static TimeUnit valueOf(int value) {
        return map.get(value);
    }

    public int getValue() {
        return value;
    }

    private static Map<Integer, TimeUnit> map = new HashMap<>();

    static {
        // This block sits below the map field, so the map exists when it runs. Enum constants are
        // built before the other statics, so their constructor cannot fill the map.
        for (final TimeUnit _enum : TimeUnit.values()) {
            map.put(_enum.value, _enum);
        }
    }

}
