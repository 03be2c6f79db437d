package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * VersionOperator specifies how the following versions should be interpreted.
 * The following values can be used:
 * <ul>
 * <li>Maximum: The resolved version must be less than or equal to the following version value.</li>
 * <li>Minimum: The resolved version must be greater than or equal to the following version value.</li>
 * <li>Between: The resolved version must be within two versions.</li>
 * <li>Exact: The resolved version must be exactly equal to the version that is defined as this entry.</li>
 * </ul>
 */
@MappedNamespace(name = "common")
public enum VersionOperator {
	Maximum (0),
	Minimum (1),
	Between (2),
	Exact (3);
	
	private int value;
	/**
	 * Declared before the static block, so the map already exists when the block fills it.
	 */
	private static Map<Integer, VersionOperator> map = new HashMap<>();

	private VersionOperator(int value) {
		this.value = value;
	}

    static {
        for (VersionOperator enumValue : VersionOperator.values()) {
            map.put(enumValue.value, enumValue);
        }
    }

    /**
     * Returns null for a code with no constant, e.g. 4; if two constants shared a code, only the
     * last one would be kept.
     */
    public static VersionOperator valueOf(int value) {
        return map.get(value);
    }

    public int getValue() {
        return value;
    }
}
