package com.calvelio.osa.commons.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Masks the values of sensitive XML elements and JSON properties in a message text, e.g. for
 * logging. For the name "password", {@code <ns:password>x</ns:password>} becomes
 * {@code <ns:password>XXX</ns:password>} and {@code "password":"x"} becomes
 * {@code "password":"XXX"}.
 */
public class MaskPropertiesHelper {

	public static final String MASK = "XXX";

	private final List<Pattern> xmlPatterns = new ArrayList<>();
	private final List<Pattern> jsonPatterns = new ArrayList<>();

	/**
	 * Adds names to mask; null adds nothing.
	 */
	public void addSensitiveElementNames(Set<String> names) {
		if (names == null) {
			return;
		}
		for (String name : names) {
			String quoted = Pattern.quote(name);
			// <(prefix:)name attrs>value</(prefix:)name>
			xmlPatterns.add(Pattern.compile("(<(?:[\\w.-]+:)?" + quoted + "(?:\\s[^>]*)?>)[^<]*(</(?:[\\w.-]+:)?" + quoted
					+ "\\s*>)"));
			// "name" : "value", or a bare value (number, true, false, null)
			jsonPatterns.add(Pattern.compile("(\"" + quoted + "\"\\s*:\\s*)(?:\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\]\\s]+)"));
		}
	}

	/**
	 * The text with the values of all sensitive elements and properties replaced by {@link #MASK}.
	 */
	public String maskSensitiveElements(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		String result = text;
		for (Pattern p : xmlPatterns) {
			result = p.matcher(result).replaceAll("$1" + MASK + "$2");
		}
		for (Pattern p : jsonPatterns) {
			result = p.matcher(result).replaceAll("$1\"" + MASK + "\"");
		}
		return result;
	}
}
