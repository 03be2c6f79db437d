/*
 * Describes one scheduled time: a required frequency plus an optional day of week, day of month,
 * time of day held as a Duration, and a Delay. Each field has a setter, a chaining builder setter
 * and an entry in the attribute map, so adding a field means changing all three places. The
 * builder wraps one instance and build() returns it unchanged.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common")
public class ScheduleTimeInstance extends ODataType {
	private static final long serialVersionUID = 54L;

	public static final String Frequency = "Frequency";
	/**
	 * This constant has the same name as the DayOfWeek type. In expression contexts the field
	 * wins, so put(DayOfWeek, ...) uses this string key, while the field declaration still
	 * resolves to the type.
	 */
	public static final String DayOfWeek = "DayOfWeek";
	public static final String DayOfMonth = "DayOfMonth";
	public static final String TimeOfDay = "TimeOfDay";
	/**
	 * Same name clash as DayOfWeek: here Delay is the string key, while the delay field's declared
	 * type is the Delay type.
	 */
	public static final String Delay = "Delay";

	@Valid
	@NotNull
	private EventFrequency frequency;

	@Valid
	private DayOfWeek dayOfWeek;

	@Valid
	private Integer dayOfMonth;

	@Valid
	private java.time.Duration timeOfDay;

	@Valid
	private Delay delay;

	public void setFrequency(EventFrequency frequency) {
		this.frequency = frequency;
	}

	public EventFrequency getFrequency() {
		return this.frequency;
	}

	public void setDayOfWeek(DayOfWeek dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public DayOfWeek getDayOfWeek() {
		return this.dayOfWeek;
	}

	public void setDayOfMonth(Integer dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public Integer getDayOfMonth() {
		return this.dayOfMonth;
	}

	public void setTimeOfDay(java.time.Duration timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	public java.time.Duration getTimeOfDay() {
		return this.timeOfDay;
	}

	public void setDelay(Delay delay) {
		this.delay = delay;
	}

	public Delay getDelay() {
		return this.delay;
	}

	@Override
	public ScheduleTimeInstance clone() throws CloneNotSupportedException {
		return (ScheduleTimeInstance) super.clone();
	}

	protected Map<String, Object> getODataTypeAttributes() {
		// Keys go in declaration order, and optional fields that are null still get entries, so an
		// instance with only frequency set yields five keys, four of them mapped to null.
		Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put(Frequency, frequency);
		attributes.put(DayOfWeek, dayOfWeek);
		attributes.put(DayOfMonth, dayOfMonth);
		attributes.put(TimeOfDay, timeOfDay);
		attributes.put(Delay, delay);
		return attributes;
	}

	public static ScheduleTimeInstanceBuilder<?> builder() {
		return builder(new ScheduleTimeInstance());
	}

	public static ScheduleTimeInstanceBuilder<?> builder(ScheduleTimeInstance instance) {
		return new ScheduleTimeInstanceBuilder<>(instance);
	}

	public static class ScheduleTimeInstanceBuilder<T extends ScheduleTimeInstanceBuilder<T>> {

		private ScheduleTimeInstance instance;

		protected ScheduleTimeInstanceBuilder(ScheduleTimeInstance instance) {
			this.instance = instance;
		}

		public ScheduleTimeInstance build() {
			return instance;
		}

		public T setFrequency(EventFrequency frequency) {
			this.instance.setFrequency(frequency);
			return (T) this;
		}

		public T setDayOfWeek(DayOfWeek dayOfWeek) {
			this.instance.setDayOfWeek(dayOfWeek);
			return (T) this;
		}

		public T setDayOfMonth(Integer dayOfMonth) {
			this.instance.setDayOfMonth(dayOfMonth);
			return (T) this;
		}

		public T setTimeOfDay(java.time.Duration timeOfDay) {
			this.instance.setTimeOfDay(timeOfDay);
			return (T) this;
		}

		public T setDelay(Delay delay) {
			this.instance.setDelay(delay);
			return (T) this;
		}
	}

}
