/*
 * Extends User with the key and security domain of a delegating user plus an optional nested
 * DelegatedUser, forming a chain that ends where subDelegate is null. getODataTypeAttributes adds
 * three entries to the map returned by User, and the builder extends User's builder so both sets
 * of setters chain on one wrapped instance.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

@MappedNamespace(name="common")
public class DelegatedUser extends User {
private static final long serialVersionUID = 54L;
		
	public final static String DelegateUserKey = "DelegateUserKey"; 
	public final static String DelegateDomain = "DelegateDomain"; 
	public final static String SubDelegate = "SubDelegate"; 
	
	/**
	 * Key of the delegating user
	 */
	@Valid
	@NotNull
	private UserKey delegateUserKey;
	/**
	 * Domain of the delegating user
	 */
	@Valid
	private SecurityDomainId delegateDomain;
	/**
	 * Nested delegation
	 */
	@Valid
	private DelegatedUser subDelegate;
	
	public void setDelegateUserKey(UserKey delegateUserKey){
		this.delegateUserKey = delegateUserKey;
	}
	public UserKey getDelegateUserKey() {
		return delegateUserKey;
	}
	public void setDelegateDomain(SecurityDomainId delegateDomain){
		this.delegateDomain = delegateDomain;
	}
	public SecurityDomainId getDelegateDomain() {
		return delegateDomain;
	}
	/**
	 * The nested object is stored by reference, so a later change to it shows through this one.
	 */
	public void setSubDelegate(DelegatedUser subDelegate){
		this.subDelegate = subDelegate;
	}
	public DelegatedUser getSubDelegate() {
		return subDelegate;
	}
	
	@Override
	public DelegatedUser clone() throws CloneNotSupportedException {
		return (DelegatedUser)super.clone();
	}
		
	@Override		
	protected Map<String, Object> getODataTypeAttributes() {
		// The parent's map is extended in place, so this relies on User returning a map that
		// accepts put, and a key equal to one User already added would be overwritten here.
		Map<String, Object> attributes = super.getODataTypeAttributes();
		attributes.put(DelegateUserKey, this.delegateUserKey);
		attributes.put(DelegateDomain, this.delegateDomain);
		attributes.put(SubDelegate, this.subDelegate);
		return attributes;
	}
	
	public static DelegatedUserBuilder<?> builder(){
	  return builder(new DelegatedUser());
	}
	  
	public static DelegatedUserBuilder<?> builder(final DelegatedUser instance){
	  return new DelegatedUserBuilder<>(instance);
	}
		
	public static class DelegatedUserBuilder<T extends DelegatedUserBuilder<T>> extends UserBuilder<T> {
	
	  /**
	   * A second, typed reference to the same instance passed to super lets build return
	   * DelegatedUser without a cast.
	   */
	  private DelegatedUser instance;
	
	  protected DelegatedUserBuilder(final DelegatedUser instance){
	    super(instance);
		this.instance = instance;
	  }
	  
	  @Override
	  public DelegatedUser build(){
		return this.instance;
	  }
		
	  @SuppressWarnings("unchecked")
	  public T setDelegateUserKey(UserKey delegateUserKey) {
	  	instance.setDelegateUserKey(delegateUserKey);
	  	return (T)this;
	  }
	  
	  @SuppressWarnings("unchecked")
	  public T setDelegateDomain(SecurityDomainId delegateDomain) {
	  	instance.setDelegateDomain(delegateDomain);
	  	return (T)this;
	  }
	  
	  @SuppressWarnings("unchecked")
	  public T setSubDelegate(DelegatedUser subDelegate) {
	  	instance.setSubDelegate(subDelegate);
	  	return (T)this;
	  }
		
	}

}
