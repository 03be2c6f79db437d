/*
 * Marks a deprecated identifier type that adds no fields of its own to AbstractId; it only narrows
 * clone and the builder's build to return Domain.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

@MappedNamespace(name="common")
@Deprecated
public class Domain extends AbstractId {
private static final long serialVersionUID = 54L;
			
	@Override
	public Domain clone() throws CloneNotSupportedException {
		return (Domain)super.clone();
	}
		
	@Override		
	protected Map<String, Object> getODataTypeAttributes() {
		// Returns the parent's attributes unchanged, so Domain is reported exactly as AbstractId
		// is.
		Map<String, Object> attributes = super.getODataTypeAttributes();
		return attributes;
	}
	
	public static DomainBuilder<?> builder(){
	  return builder(new Domain());
	}
	  
	public static DomainBuilder<?> builder(final Domain instance){
	  return new DomainBuilder<>(instance);
	}
		
	public static class DomainBuilder<T extends DomainBuilder<T>> extends AbstractIdBuilder<T> {
	
	  private Domain instance;
	
	  /**
	   * The instance is handed to AbstractIdBuilder and also kept here so build can return it
	   * typed as Domain.
	   */
	  protected DomainBuilder(final Domain instance){
	    super(instance);
		this.instance = instance;
	  }
	  
	  @Override
	  public Domain build(){
		return this.instance;
	  }
		
	}

}
