/*
 * Maps format strings to OData wire formats. parse expects an exact short name such as "json" or
 * "atom", ignoring case. convert looks for markers inside a media-type string. Both pick version 4
 * results when the version header starts with "4.0", and both throw UnsupportedOperationException
 * for anything unmatched.
 */
package com.calvelio.osa.odata.commons.core;

public enum ODataFormat {

	ATOM("atom"),
	JSON_VERBOSE("json"),
	JSON_LITE("json_lite"),

	V4_JSON_FULL("json_full"), V4_JSON_MINIMAL("json_minimal"), V4_JSON_NONE("json_none"),

	;
	private final String type;

	private ODataFormat(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public static ODataFormat parse(String format, String oDataVesionHeader) {
		if ("json".equalsIgnoreCase(format)) {
			// Plain "json" means minimal metadata under version 4 and verbose JSON otherwise.
			if (oDataVesionHeader != null && oDataVesionHeader.startsWith("4.0")) {
				return V4_JSON_MINIMAL;
			}
			return JSON_VERBOSE;
		}
		if ("json_full".equalsIgnoreCase(format)) {
			return V4_JSON_FULL;
		}
		if ("json_none".equalsIgnoreCase(format)) {
			return V4_JSON_NONE;
		}
		if ("json_lite".equalsIgnoreCase(format)) {
			return JSON_LITE;
		}
		if ("atom".equalsIgnoreCase(format)) {
			return ATOM;
		}
		throw new UnsupportedOperationException("Unsupported format " + format);
	}

	public static ODataFormat convert(final String format, final String oDataVesionHeader) {

		if (format != null) {
			String lowCaseFormat = format.toLowerCase();
			// Under version 4, "application/json;odata.metadata=full" contains "metadata=full" and
			// gives V4_JSON_FULL; a JSON type without a metadata parameter matches none of these
			// checks and throws.
			if ((oDataVesionHeader != null && oDataVesionHeader.startsWith("4.0"))) {
				if (lowCaseFormat.contains("metadata=minimal")) {
					return V4_JSON_MINIMAL;
				}
				if (lowCaseFormat.contains("metadata=full")) {
					return V4_JSON_FULL;
				}
				if (lowCaseFormat.contains("metadata=none")) {
					return V4_JSON_NONE;
				}
				if (lowCaseFormat.contains("atom")) {
					return ATOM;
				}

			} else {

				// Order matters: "application/json;odata=minimalmetadata" contains "odata" and
				// "json" but not "odata=verbose", so it becomes JSON_LITE before the verbose
				// check, while plain "application/json" falls through to JSON_VERBOSE.
				if (
					(lowCaseFormat.contains("json_lite"))
					||
					((lowCaseFormat.contains("odata") && !lowCaseFormat.contains("odata=verbose"))
					&& lowCaseFormat.contains("json"))
				) {
					return JSON_LITE;
				}

				if((lowCaseFormat.contains("json") || lowCaseFormat.contains("odata=verbose"))) {
					return JSON_VERBOSE;
				}
				if(lowCaseFormat.contains("atom") || lowCaseFormat.contains("application/xml") || lowCaseFormat.contains("application/atom+xml")) {
					return ATOM;
				}
			}
		}

		// A null format also ends here.
		throw new UnsupportedOperationException("Unsupported format " + format);
	}
}
