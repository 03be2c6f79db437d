/*
 * Bundles a required first date, an optional second date and a DateOperator into an OData type,
 * exposing them through getODataTypeAttributes in the order Date1, Date2, DateOperator. The nested
 * builder writes straight into one wrapped instance, so build returns that instance rather than a
 * copy, and builder(existing) edits an object already in use.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name="common")
public class DateTimeRestriction extends ODataType {
	
	private static final long serialVersionUID = 54L;

	public final static String Date1 = "Date1";
	public final static String Date2 = "Date2";
	/**
	 * Inside this class the bare name DateOperator in an expression means this String constant,
	 * not the enum, because a field in scope wins over a type name; enum members must be qualified
	 * by package here.
	 */
	public final static String DateOperator = "DateOperator";

	/**
	 * First date
	 */
	@Valid
	@NotNull
	private LocalDateTime date1;

	/**
	 * Second date
	 */
	@Valid
	private LocalDateTime date2;

	/**
	 * Operator applied to the dates
	 */
	@Valid
	private DateOperator dateOperator;

	public void setDate1(LocalDateTime date1){
		this.date1 = date1;
	}
	public LocalDateTime getDate1() {
		return date1;
	}
	public void setDate2(LocalDateTime date2){
		this.date2 = date2;
	}
	public LocalDateTime getDate2() {
		return date2;
	}
	public void setDateOperator(DateOperator dateOperator){
		this.dateOperator = dateOperator;
	}
	public DateOperator getDateOperator() {
		return dateOperator;
	}

	@Override
	public DateTimeRestriction clone() throws CloneNotSupportedException {
		return (DateTimeRestriction)super.clone();
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		// Insertion order of the LinkedHashMap fixes the attribute order, and nulls for an unset
		// date2 or operator stay in the map.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(Date1, this.date1);
		attributes.put(Date2, this.date2);
		attributes.put(DateOperator, this.dateOperator);
		return attributes;
	}

	public static DateTimeRestrictionBuilder<?> builder(){
	  return builder(new DateTimeRestriction());
	}

	public static DateTimeRestrictionBuilder<?> builder(final DateTimeRestriction instance){
	  return new DateTimeRestrictionBuilder<>(instance);
	}

	public static class DateTimeRestrictionBuilder<T extends DateTimeRestrictionBuilder<T>> {

	  private DateTimeRestriction instance;

	  protected DateTimeRestrictionBuilder(final DateTimeRestriction instance){
		this.instance = instance;
	  }

	  public DateTimeRestriction build(){
		return this.instance;
	  }

	  @SuppressWarnings("unchecked")
	  public T setDate1(LocalDateTime date1) {
	  	instance.setDate1(date1);
	  	return (T)this;
	  }

	  @SuppressWarnings("unchecked")
	  public T setDate2(LocalDateTime date2) {
	  	instance.setDate2(date2);
	  	return (T)this;
	  }

	  @SuppressWarnings("unchecked")
	  public T setDateOperator(DateOperator dateOperator) {
	  	instance.setDateOperator(dateOperator);
	  	return (T)this;
	  }

	}

}
