package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.HashMap;
import java.util.Map;

/**
 * Determines which PIT date to use for the temporal searching and or viewing
 */
@MappedNamespace(name = "common")
public enum PitContextSearchRule {
	/**
	 * The PIT date must be specified explicitly.
	 */
	NoRule(0),
	/**
	 * The PIT date set to the current date.
	 */
	UseCurrent(1),
	/**
	 * The PIT date for a search of a renditions document is set to the PIT location of that document.
	 */
	UseOriginal(2);

	private int value;
	private static Map<Integer, PitContextSearchRule> map = new HashMap<Integer, PitContextSearchRule>();

	static {
		for (PitContextSearchRule _enum : PitContextSearchRule.values()) {
			// Runs after every constant exists. If two constants shared a value, the later one
			// would overwrite the earlier in the map.
			map.put(_enum.value, _enum);
		}
	}

	private PitContextSearchRule(int value) {
		this.value = value;
	}

	public static PitContextSearchRule valueOf(int _enum) {
		// Returns null for any int without a constant, for example valueOf(3).
		return map.get(_enum);
	}

	public int getValue() {
		return value;
	}
}
