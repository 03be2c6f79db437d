/*
 * Holds two optional lists, ExtendedMetadataObject entries and ExtendedMetadataGroup entries, and
 * reports them through getODataTypeAttributes as Objects then Groups. The builder sets these lists
 * on one wrapped instance and build returns that instance.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This type captures a collection of meta-data fragments represented
 * by ExtendedMetadataObject and ExtendedMetadataGroup
 */

@MappedNamespace(name="common")
public class ExtendedMetadata extends ODataType {
private static final long serialVersionUID = 54L;
		
	public final static String Objects = "Objects"; 
	public final static String Groups = "Groups"; 
	
	/**
	 * A collection of key-value pair captured in meta-data fragments
	 */
	@Valid
	private List<ExtendedMetadataObject> objects;
	/**
	 * A collection of groups of key-value pairs
	 */
	@Valid
	private List<ExtendedMetadataGroup> groups;
	
	/**
	 * The list is kept by reference rather than copied, so later adds or removals by the caller
	 * change this object; null is also accepted and reported as a null entry.
	 */
	public void setObjects(List<ExtendedMetadataObject> objects){
		this.objects = objects;
	}
	public List<ExtendedMetadataObject> getObjects() {
		return objects;
	}
	public void setGroups(List<ExtendedMetadataGroup> groups){
		this.groups = groups;
	}
	public List<ExtendedMetadataGroup> getGroups() {
		return groups;
	}
	
	@Override
	public ExtendedMetadata clone() throws CloneNotSupportedException {
		return (ExtendedMetadata)super.clone();
	}
		
	@Override		
	protected Map<String, Object> getODataTypeAttributes() {
		// A fresh LinkedHashMap is built here rather than one from super, so only these two keys
		// appear, in the order Objects then Groups.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(Objects, this.objects);
		attributes.put(Groups, this.groups);
		return attributes;
	}
	
	public static ExtendedMetadataBuilder<?> builder(){
	  return builder(new ExtendedMetadata());
	}
	  
	public static ExtendedMetadataBuilder<?> builder(final ExtendedMetadata instance){
	  return new ExtendedMetadataBuilder<>(instance);
	}
		
	/**
	 * Setters return T so a builder subclass keeps its own type while chaining; the unchecked cast
	 * holds as long as T names the runtime builder class.
	 */
	public static class ExtendedMetadataBuilder<T extends ExtendedMetadataBuilder<T>> {
	
	  private ExtendedMetadata instance;
	
	  protected ExtendedMetadataBuilder(final ExtendedMetadata instance){
		this.instance = instance;
	  }
	  
	  public ExtendedMetadata build(){
		return this.instance;
	  }
		
	  @SuppressWarnings("unchecked")
	  public T setObjects(List<ExtendedMetadataObject> objects) {
	  	instance.setObjects(objects);
	  	return (T)this;
	  }
	  
	  @SuppressWarnings("unchecked")
	  public T setGroups(List<ExtendedMetadataGroup> groups) {
	  	instance.setGroups(groups);
	  	return (T)this;
	  }
		
	}

}
