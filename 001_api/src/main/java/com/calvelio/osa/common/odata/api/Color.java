/*
 * Color choices with integer codes 0 to 5 and a reverse lookup from code to constant.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.HashMap;
import java.util.Map;

@MappedNamespace(name="common")
public enum Color {
		Pink(0),
		Orange(1),
		Yellow(2),
		Green(3),
		Blue(4),
		None(5);

    private int value;

    private static Map<Integer, Color> map = new HashMap<Integer, Color>();
    
    static {
        for (Color _enum : Color.values()) {
            map.put(_enum.value, _enum);
        }
    }

    private Color(int value) {
        this.value = value;
    }

    public static Color valueOf(int _enum) {
        // Returns null for any code outside 0 to 5; for example, valueOf(4) gives Blue.
        return map.get(_enum);
    }
    
    public int getValue() {
        return value;
    }
}
