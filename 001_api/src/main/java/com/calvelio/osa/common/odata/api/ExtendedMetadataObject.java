/*
 * Represents one named metadata entry with an optional string value and an optional list of
 * KeyValuePair attributes, reported by getODataTypeAttributes as Name, Value, Attributes. The
 * nested builder writes into one wrapped instance and returns it from build.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata implemented as a collection of key-value pairs
 */

@MappedNamespace(name="common")
public class ExtendedMetadataObject extends ODataType {
private static final long serialVersionUID = 54L;
		
	public final static String Name = "Name"; 
	public final static String Value = "Value"; 
	public final static String Attributes = "Attributes"; 
	
	/**
	 * Name for the key
	 */
	@Valid
	@NotNull
	private String name;
	/**
	 * Value of the referenced key
	 */
	@Valid
	private String value;
	/**
	 * Additional key-value attributes of this property
	 */
	@Valid
	private List<KeyValuePair> attributes;
	
	public void setName(String name){
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setValue(String value){
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	/**
	 * The list reference is stored as passed, so caller edits to it after this call are visible
	 * here.
	 */
	public void setAttributes(List<KeyValuePair> attributes){
		this.attributes = attributes;
	}
	public List<KeyValuePair> getAttributes() {
		return attributes;
	}
	
	@Override
	public ExtendedMetadataObject clone() throws CloneNotSupportedException {
		return (ExtendedMetadataObject)super.clone();
	}
		
	@Override		
	protected Map<String, Object> getODataTypeAttributes() {
		// The local map shares the name attributes with the field, so the field is reached only
		// through this.attributes in this method; dropping the this would put the map into itself.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(Name, this.name);
		attributes.put(Value, this.value);
		attributes.put(Attributes, this.attributes);
		return attributes;
	}
	
	public static ExtendedMetadataObjectBuilder<?> builder(){
	  return builder(new ExtendedMetadataObject());
	}
	  
	public static ExtendedMetadataObjectBuilder<?> builder(final ExtendedMetadataObject instance){
	  return new ExtendedMetadataObjectBuilder<>(instance);
	}
		
	/**
	 * T is bounded by this builder's own type so subclasses keep their type through chained
	 * setters; builder() returns it as a wildcard, which still allows chaining.
	 */
	public static class ExtendedMetadataObjectBuilder<T extends ExtendedMetadataObjectBuilder<T>> {
	
	  private ExtendedMetadataObject instance;
	
	  protected ExtendedMetadataObjectBuilder(final ExtendedMetadataObject instance){
		this.instance = instance;
	  }
	  
	  public ExtendedMetadataObject build(){
		return this.instance;
	  }
		
	  @SuppressWarnings("unchecked")
	  public T setName(String name) {
	  	instance.setName(name);
	  	return (T)this;
	  }
	  
	  @SuppressWarnings("unchecked")
	  public T setValue(String value) {
	  	instance.setValue(value);
	  	return (T)this;
	  }
	  
	  @SuppressWarnings("unchecked")
	  public T setAttributes(List<KeyValuePair> attributes) {
	  	instance.setAttributes(attributes);
	  	return (T)this;
	  }
		
	}

}
