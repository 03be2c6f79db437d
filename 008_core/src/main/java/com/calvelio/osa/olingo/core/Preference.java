package com.calvelio.osa.olingo.core;

/**
 * Tokens for the HTTP Prefer header, each kept as its exact header text.
 */
public enum Preference {
	RETURN_MINIMAL("return=minimal"), RETURN_REPRESENTATION("return=representation"), RESPOND_ASYNC("respond-async");

	private final String value;

	/**
	 * Private constructor with the value
	 */
	private Preference(String v) {
		value = v;
	}

	/**
	 * Getter
	 */
	public String value() {
		return value;
	}

	/**
	 * Parses and returns the {@link Preference} according to the provided value
	 */
	public static Preference fromValue(String v) {
		// Matching is exact and case-sensitive. Any other text, including null, throws
		// IllegalArgumentException.
		for (Preference c : Preference.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
