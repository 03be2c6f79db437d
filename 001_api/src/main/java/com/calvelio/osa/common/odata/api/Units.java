/*
 * Assigns eleven units the integers 0 to 10, with valueOf(int) mapping a number back to its
 * constant through a static table.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.HashMap;
import java.util.Map;

@MappedNamespace(name = "common")
public enum Units {
    Usd(0), Eur(1), Tokens(2), Units(3), Minutes(4), Seconds(5), GB(6), MB(7), KB(8), Downloads(9), Transactions(10),;

    private int value;

    Units(int value) {
        this.value = value;
    }

    /**
     * Overloads the built-in valueOf(String). A number outside 0 to 10 yields null; for example,
     * valueOf(6) is GB and valueOf(11) is null.
     */
    public static Units valueOf(int value) {
        return map.get(value);
    }

    public int getValue() {
        return value;
    }

    private static Map<Integer, Units> map = new HashMap<>();

    static {
        for (final Units _enum : Units.values()) {
            map.put(_enum.value, _enum);
        }
    }

}
