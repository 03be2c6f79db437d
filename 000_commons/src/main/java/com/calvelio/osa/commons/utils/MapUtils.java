package com.calvelio.osa.commons.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Map helpers.
 */
public final class MapUtils {

	private MapUtils() {
	}

	/**
	 * One "key = value" line per entry; nested maps and collections are indented below their key.
	 */
	public static String prettyPrintMap(Map<?, ?> map) {
		StringBuilder sb = new StringBuilder();
		print(sb, map, "");
		return sb.toString();
	}

	private static void print(StringBuilder sb, Map<?, ?> map, String indent) {
		if (map == null) {
			sb.append(indent).append("null\n");
			return;
		}
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			Object value = entry.getValue();
			sb.append(indent).append(entry.getKey()).append(" =");
			if (value instanceof Map) {
				sb.append('\n');
				print(sb, (Map<?, ?>) value, indent + "  ");
			} else if (value instanceof Collection) {
				sb.append('\n');
				for (Object item : (Collection<?>) value) {
					sb.append(indent).append("  - ").append(item).append('\n');
				}
			} else {
				sb.append(' ').append(value).append('\n');
			}
		}
	}
}
