/*
 * Pairs an optional string key with an optional string value as an OData type and reports them
 * through getODataTypeAttributes as Key then Value. Neither field carries @NotNull, so a null key
 * or value is not rejected by these annotations.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name="common")
public class ExtensionItem extends ODataType {
	
	private static final long serialVersionUID = 54L;

	public final static String Key = "Key";
	public final static String Value = "Value";

	@Valid
	private String key;
	@Valid
	private String value;

	public void setKey(String key){
		this.key = key;
	}
	public String getKey() {
		return key;
	}
	public void setValue(String value){
		this.value = value;
	}
	public String getValue() {
		return value;
	}

	/**
	 * The cast assumes super.clone returns an object of this runtime class.
	 */
	@Override
	public ExtensionItem clone() throws CloneNotSupportedException {
		return (ExtensionItem)super.clone();
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		// Insertion order puts Key first, and null fields still appear as entries with null
		// values.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(Key, this.key);
		attributes.put(Value, this.value);
		return attributes;
	}

	public static ExtensionItemBuilder<?> builder(){
	  return builder(new ExtensionItem());
	}

	public static ExtensionItemBuilder<?> builder(final ExtensionItem instance){
	  return new ExtensionItemBuilder<>(instance);
	}

	public static class ExtensionItemBuilder<T extends ExtensionItemBuilder<T>> {

	  private ExtensionItem instance;

	  /**
	   * The builder keeps the given instance rather than a copy, so builder(existing) changes that
	   * object directly.
	   */
	  protected ExtensionItemBuilder(final ExtensionItem instance){
		this.instance = instance;
	  }

	  public ExtensionItem build(){
		return this.instance;
	  }

	  @SuppressWarnings("unchecked")
	  public T setKey(String key) {
	  	instance.setKey(key);
	  	return (T)this;
	  }

	  @SuppressWarnings("unchecked")
	  public T setValue(String value) {
	  	instance.setValue(value);
	  	return (T)this;
	  }

	}

}
