/*
 * Enumerates date comparison operators, each carrying a fixed int code; the static block indexes
 * constants by code so valueOf(int) can map a code back, e.g. 2 to Between, and yields null for an
 * unknown code such as 9.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

@MappedNamespace(name="common")
public enum DateOperator {
		Before(0),
		After(1),
		Between(2),
		On(3);

	private int value;
	private static java.util.Map<Integer,DateOperator> map = new java.util.HashMap<Integer,DateOperator>();

	private DateOperator(int value) {
		this.value = value;
	}

	static {
		for (DateOperator dateOperatorIndex : DateOperator.values()) {
			map.put(dateOperatorIndex.value, dateOperatorIndex);
		}
	 }

	public static DateOperator valueOf(int dateOperator) {
		return map.get(dateOperator);
	}

	public int getValue() {
		return this.value;
	}
}
