package com.calvelio.osa.commons.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * List helpers.
 */
public final class ListUtils {

	private ListUtils() {
	}

	/**
	 * A new list with the items of the first list, then the items of the second, each item once, in
	 * first-seen order. Null lists count as empty.
	 */
	public static <T> List<T> mergeWithoutDuplicates(List<T> first, List<T> second) {
		LinkedHashSet<T> merged = new LinkedHashSet<>();
		if (first != null) {
			merged.addAll(first);
		}
		if (second != null) {
			merged.addAll(second);
		}
		return new ArrayList<>(merged);
	}
}
