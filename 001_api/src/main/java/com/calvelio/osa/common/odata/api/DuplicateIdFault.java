/*
 * Extends CommonClientFault with a required CommonId and appends it under the key Id to the
 * attribute map the parent builds. Its builder extends the parent fault builder so fault fields
 * and setId chain on one instance.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

@MappedNamespace(name="common")
public class DuplicateIdFault extends CommonClientFault {
private static final long serialVersionUID = 54L;
		
	public final static String Id = "Id"; 
	
	@Valid
	@NotNull
	private CommonId id;
	
	public void setId(CommonId id){
		this.id = id;
	}
	public CommonId getId() {
		return id;
	}
	
	@Override
	public DuplicateIdFault clone() throws CloneNotSupportedException {
		return (DuplicateIdFault)super.clone();
	}
		
	@Override		
	protected Map<String, Object> getODataTypeAttributes() {
		// Adding to the parent's map in place assumes CommonClientFault returns a mutable map; an
		// Id key already set there would be replaced.
		Map<String, Object> attributes = super.getODataTypeAttributes();
		attributes.put(Id, this.id);
		return attributes;
	}
	
	public static DuplicateIdFaultBuilder<?> builder(){
	  return builder(new DuplicateIdFault());
	}
	  
	public static DuplicateIdFaultBuilder<?> builder(final DuplicateIdFault instance){
	  return new DuplicateIdFaultBuilder<>(instance);
	}
		
	public static class DuplicateIdFaultBuilder<T extends DuplicateIdFaultBuilder<T>> extends CommonClientFaultBuilder<T> {
	
	  private DuplicateIdFault instance;
	
	  protected DuplicateIdFaultBuilder(final DuplicateIdFault instance){
	    super(instance);
		this.instance = instance;
	  }
	  
	  @Override
	  public DuplicateIdFault build(){
		return this.instance;
	  }
		
	  @SuppressWarnings("unchecked")
	  public T setId(CommonId id) {
	  	// setId also accepts null; the @NotNull rule on id surfaces only when a validator runs.
	  	instance.setId(id);
	  	return (T)this;
	  }
		
	}

}
