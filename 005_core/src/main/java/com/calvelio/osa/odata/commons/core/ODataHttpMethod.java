package com.calvelio.osa.odata.commons.core;

/**
 * Supported O-Data HTTP methods.
 */
public enum ODataHttpMethod {

	GET, PUT, POST, DELETE, PATCH, MERGE, OPTIONS, HEAD;

	/**
	 * Get an {@link ODataHttpMethod} instance from a string argument.
	 * <p>
	 * The string may represent any of the O-data HTTP methods
	 * and may be in any case-variant. At the same time, two
	 * special cases are also supported: <code>PUT</code> and
	 * <code>REPLACE</code> both resolve to {@link #PUT}.
	 * 
	 * @param m the string representing an O-data HTTP method
	 * @return the instance of {@link ODataHttpMethod}, possibly PUT
	 */
	public static ODataHttpMethod fromString(final String m) {
		// Case-insensitive, and "REPLACE" also yields PUT; null or unknown input throws
		// IllegalArgumentException.
		final ODataHttpMethod result;
		if ("get".equalsIgnoreCase(m)) {
			result = GET;
		}
		else if ("put".equalsIgnoreCase(m) || "replace".equalsIgnoreCase(m)) {
			result = PUT;
		}
		else if ("post".equalsIgnoreCase(m)) {
			result = POST;
		}
		else if ("delete".equalsIgnoreCase(m)) {
			result = DELETE;
		}
		else if ("patch".equalsIgnoreCase(m)) {
			result = PATCH;
		}
		else if ("merge".equalsIgnoreCase(m)) {
			result = MERGE;
		}
		else if ("options".equalsIgnoreCase(m)) {
			result = OPTIONS;
		}
		else if ("head".equalsIgnoreCase(m)) {
			result = HEAD;
		}
		else {
			throw new java.lang.IllegalArgumentException("unsupported OData HTTP method name: " + m);
		}
		return result;
	}
}
