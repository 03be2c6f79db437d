/*
 * Holds a key string and an optional display name as an OData type in the common namespace, and
 * reports both through getODataTypeAttributes under the names held in its public constants. A
 * nested builder sets fields on one wrapped instance and returns that same instance from build.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name="common")
public class CustomKey extends ODataType {
private static final long serialVersionUID = 54L;
		
	/**
	 * These strings are the map keys getODataTypeAttributes emits, so renaming one changes how the
	 * value is keyed.
	 */
	public final static String Key = "Key"; 
	public final static String DisplayName = "DisplayName"; 
	
	@Valid
	@NotNull
	private String key;
	@Valid
	private String displayName;
	
	public void setKey(String key){
		this.key = key;
	}
	public String getKey() {
		return key;
	}
	public void setDisplayName(String displayName){
		this.displayName = displayName;
	}
	public String getDisplayName() {
		return displayName;
	}
	
	@Override
	public CustomKey clone() throws CloneNotSupportedException {
		return (CustomKey)super.clone();
	}
		
	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		// LinkedHashMap keeps insertion order, so Key comes before DisplayName, and a null field
		// still appears as an entry.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(Key, this.key);
		attributes.put(DisplayName, this.displayName);
		return attributes;
	}
	
	public static CustomKeyBuilder<?> builder(){
	  return builder(new CustomKey());
	}
	  
	public static CustomKeyBuilder<?> builder(final CustomKey instance){
	  return new CustomKeyBuilder<>(instance);
	}
		
	public static class CustomKeyBuilder<T extends CustomKeyBuilder<T>> {
	
	  private CustomKey instance;
	
	  protected CustomKeyBuilder(final CustomKey instance){
		this.instance = instance;
	  }
	  
	  public CustomKey build(){
		return this.instance;
	  }
		
	  @SuppressWarnings("unchecked")
	  public T setKey(String key) {
	  	instance.setKey(key);
	  	return (T)this;
	  }
	  
	  @SuppressWarnings("unchecked")
	  public T setDisplayName(String displayName) {
	  	instance.setDisplayName(displayName);
	  	return (T)this;
	  }
		
	}

}
