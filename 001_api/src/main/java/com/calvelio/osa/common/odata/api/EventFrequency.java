/*
 * Enumerates event frequencies with int codes 0 to 7 in declaration order; the static block fills
 * a code-keyed map after the constants exist, so valueOf(int) returns, say, Immediate for 5 and
 * null for any code outside the range.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

@MappedNamespace(name="common")
public enum EventFrequency {
		BusinessDays(0),
		Daily(1),
		Weekly(2),
		Monthly(3),
		Biweekly(4),
		Immediate(5),
		Delay(6),
		ContentTrigger(7);

	private int value;
	private static java.util.Map<Integer,EventFrequency> map = new java.util.HashMap<Integer,EventFrequency>();

	private EventFrequency(int value) {
		this.value = value;
	}

	static {
		for (EventFrequency eventFrequencyIndex : EventFrequency.values()) {
			map.put(eventFrequencyIndex.value, eventFrequencyIndex);
		}
	 }

	public static EventFrequency valueOf(int eventFrequency) {
		return map.get(eventFrequency);
	}

	public int getValue() {
		return this.value;
	}
}
