/*
 * Enumerates the weekdays with int codes from 0 for Monday to 6 for Sunday, and the static block
 * builds a code-to-constant map so valueOf(int) turns a code back into a day, returning null
 * outside 0 to 6.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

@MappedNamespace(name="common")
public enum DayOfWeek {
		Monday(0),
		Tuesday(1),
		Wednesday(2),
		Thursday(3),
		Friday(4),
		Saturday(5),
		Sunday(6);

	private int value;
	private static java.util.Map<Integer,DayOfWeek> map = new java.util.HashMap<Integer,DayOfWeek>();

	private DayOfWeek(int value) {
		this.value = value;
	}

	static {
		for (DayOfWeek dayOfWeekIndex : DayOfWeek.values()) {
			map.put(dayOfWeekIndex.value, dayOfWeekIndex);
		}
	 }

	public static DayOfWeek valueOf(int dayOfWeek) {
		return map.get(dayOfWeek);
	}

	public int getValue() {
		return this.value;
	}
}
