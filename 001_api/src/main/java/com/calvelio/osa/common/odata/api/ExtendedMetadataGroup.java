/*
 * Represents a named group of metadata that can hold key-value objects and further nested groups,
 * so groups form a tree whose depth is limited only by the data. getODataTypeAttributes reports
 * Name, Objects, Groups and Id in that order, and the builder fills one wrapped instance in place.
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
 * Metadata defined in the context of a group
 */

@MappedNamespace(name="common")
public class ExtendedMetadataGroup extends ODataType {
private static final long serialVersionUID = 54L;
		
	/**
	 * Objects and Groups reuse the same key strings as ExtendedMetadata, so both types expose
	 * their lists under identical attribute names.
	 */
	public final static String Name = "Name"; 
	public final static String Objects = "Objects"; 
	public final static String Groups = "Groups"; 
	public final static String Id = "Id"; 
	
	/**
	 * Name for this group of properties
	 */
	@Valid
	@NotNull
	private String name;
	/**
	 * A collection of key-value pair captured in meta-data fragments
	 */
	@Valid
	private List<ExtendedMetadataObject> objects;
	/**
	 * Nested groups of key-value pairs under this group
	 */
	@Valid
	private List<ExtendedMetadataGroup> groups;
	/**
	 * Identifier of the group
	 */
	@Valid
	private String id;
	
	public void setName(String name){
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setObjects(List<ExtendedMetadataObject> objects){
		this.objects = objects;
	}
	public List<ExtendedMetadataObject> getObjects() {
		return objects;
	}
	/**
	 * Child groups are stored by reference without copying, so edits to the caller's list change
	 * this group's tree.
	 */
	public void setGroups(List<ExtendedMetadataGroup> groups){
		this.groups = groups;
	}
	public List<ExtendedMetadataGroup> getGroups() {
		return groups;
	}
	public void setId(String id){
		this.id = id;
	}
	public String getId() {
		return id;
	}
	
	@Override
	public ExtendedMetadataGroup clone() throws CloneNotSupportedException {
		return (ExtendedMetadataGroup)super.clone();
	}
		
	@Override		
	protected Map<String, Object> getODataTypeAttributes() {
		// The map holds only this class's four keys, in insertion order, with unset fields present
		// as null values.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(Name, this.name);
		attributes.put(Objects, this.objects);
		attributes.put(Groups, this.groups);
		attributes.put(Id, this.id);
		return attributes;
	}
	
	public static ExtendedMetadataGroupBuilder<?> builder(){
	  return builder(new ExtendedMetadataGroup());
	}
	  
	public static ExtendedMetadataGroupBuilder<?> builder(final ExtendedMetadataGroup instance){
	  return new ExtendedMetadataGroupBuilder<>(instance);
	}
		
	/**
	 * build hands back the wrapped instance itself, so calling it twice yields the same object,
	 * and further setter calls after build still change it.
	 */
	public static class ExtendedMetadataGroupBuilder<T extends ExtendedMetadataGroupBuilder<T>> {
	
	  private ExtendedMetadataGroup instance;
	
	  protected ExtendedMetadataGroupBuilder(final ExtendedMetadataGroup instance){
		this.instance = instance;
	  }
	  
	  public ExtendedMetadataGroup build(){
		return this.instance;
	  }
		
	  @SuppressWarnings("unchecked")
	  public T setName(String name) {
	  	instance.setName(name);
	  	return (T)this;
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
	  
	  @SuppressWarnings("unchecked")
	  public T setId(String id) {
	  	instance.setId(id);
	  	return (T)this;
	  }
		
	}

}
