package com.calvelio.osa.commons.utils;

import java.util.Map;

/**
 * English plurals of entity type names, as used for entity set names ("Category" gives
 * "Categories").
 */
public enum Plurals {

	INSTANCE;

	private static final Map<String, String> IRREGULAR = Map.of("person", "people", "child", "children");

	public String toPlural(String word) {
		if (StringUtil.isEmpty(word)) {
			return word;
		}
		String lower = word.toLowerCase();
		for (Map.Entry<String, String> e : IRREGULAR.entrySet()) {
			int start = word.length() - e.getKey().length();
			// only a whole word or the last part of a camel case name ("SalesPerson")
			if (lower.endsWith(e.getKey()) && (start == 0 || Character.isUpperCase(word.charAt(start)))) {
				boolean upper = Character.isUpperCase(word.charAt(start));
				return word.substring(0, start) + (upper ? StringUtil.upperCaseFirst(e.getValue()) : e.getValue());
			}
		}
		char beforeY = word.length() > 1 ? Character.toLowerCase(word.charAt(word.length() - 2)) : 'a';
		if (lower.endsWith("y") && "aeiou".indexOf(beforeY) < 0) {
			return word.substring(0, word.length() - 1) + "ies";
		}
		if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("z") || lower.endsWith("ch")
				|| lower.endsWith("sh")) {
			return word + "es";
		}
		return word + "s";
	}
}
