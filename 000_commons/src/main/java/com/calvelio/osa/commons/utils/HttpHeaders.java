package com.calvelio.osa.commons.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Header look-ups that ignore the case of header names. The maps may hold single values or
 * collections of values (e.g. a MultivaluedMap).
 */
public final class HttpHeaders {

	/**
	 * Headers that belong to the root request of a batch and not to its parts.
	 */
	public static final List<String> BATCH_ROOT_HEADERS = List.of("Authorization", "X-Osa-Apikey", "Host",
			"Connection", "Content-Length", "Transfer-Encoding", "Accept-Encoding", "Content-Encoding");

	private HttpHeaders() {
	}

	/**
	 * The first value of the first header whose name equals the given one ignoring case, or null.
	 */
	public static String getFirstIgnoreCase(Map<String, ?> headers, String name) {
		if (headers == null || name == null) {
			return null;
		}
		for (Map.Entry<String, ?> entry : headers.entrySet()) {
			if (name.equalsIgnoreCase(entry.getKey())) {
				Object value = entry.getValue();
				if (value instanceof Collection) {
					Iterator<?> values = ((Collection<?>) value).iterator();
					value = values.hasNext() ? values.next() : null;
				}
				return value != null ? value.toString() : null;
			}
		}
		return null;
	}

	public static boolean containsKeyIgnoreCase(Map<String, ?> headers, String name) {
		if (headers == null || name == null) {
			return false;
		}
		for (String key : headers.keySet()) {
			if (name.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every header whose name equals the given one ignoring case.
	 */
	public static void removeAllIgnoreCase(Map<String, ?> headers, String name) {
		if (headers != null && name != null) {
			headers.keySet().removeIf(name::equalsIgnoreCase);
		}
	}
}
