/*
 * Describes a delay as a required integer length plus a unit, and publishes both through
 * getODataTypeAttributes as Length then Unit. Its nested builder mutates and returns the same
 * instance it wraps.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name="common")
public class Delay extends ODataType {
private static final long serialVersionUID = 54L;
		
	public final static String Length = "Length"; 
	public final static String Unit = "Unit"; 
	
	/**
	 * Length of the delay, counted in the given unit
	 */
	@Valid
	@NotNull
	private Integer length;
	/**
	 * Unit of delay
	 */
	@Valid
	private TimeUnit unit;
	
	public void setLength(Integer length){
		this.length = length;
	}
	public Integer getLength() {
		return length;
	}
	public void setUnit(TimeUnit unit){
		this.unit = unit;
	}
	public TimeUnit getUnit() {
		return unit;
	}
	
	@Override
	public Delay clone() throws CloneNotSupportedException {
		return (Delay)super.clone();
	}
		
	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		// Entries go in insertion order and keep null values, so a missing unit is reported as
		// Unit mapped to null.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(Length, this.length);
		attributes.put(Unit, this.unit);
		return attributes;
	}
	
	public static DelayBuilder<?> builder(){
	  return builder(new Delay());
	}
	  
	public static DelayBuilder<?> builder(final Delay instance){
	  return new DelayBuilder<>(instance);
	}
		
	/**
	 * The self-bounded type parameter lets each setter return the concrete builder type, so a
	 * subclass builder can chain its own setters after these; builder() exposes it as a wildcard.
	 */
	public static class DelayBuilder<T extends DelayBuilder<T>> {
	
	  private Delay instance;
	
	  protected DelayBuilder(final Delay instance){
		this.instance = instance;
	  }
	  
	  public Delay build(){
		return this.instance;
	  }
		
	  @SuppressWarnings("unchecked")
	  public T setLength(Integer length) {
	  	instance.setLength(length);
	  	return (T)this;
	  }
	  
	  @SuppressWarnings("unchecked")
	  public T setUnit(TimeUnit unit) {
	  	instance.setUnit(unit);
	  	return (T)this;
	  }
		
	}

}
