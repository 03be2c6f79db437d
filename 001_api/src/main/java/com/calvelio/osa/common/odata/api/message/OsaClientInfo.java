package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.Map;

/**
* 
* Contains information about the calling client
* 
*/ 

@MappedNamespace(name="common.message")
public class OsaClientInfo extends ClientInfo {

	/**
	 * Separate from ClientInfo's value. Changing it breaks reading back OsaClientInfo objects
	 * serialized under the old value.
	 */
	private static final long serialVersionUID = 54L;
	
	public OsaClientInfo() {
		super();
	};
	
	// Constants for metadata properties:

	public static final String DomainVersion = "DomainVersion";

	public static final String FrameworkVersion = "FrameworkVersion";

	
	/**
	 * Private, unlike the protected ClientInfo fields. Subclasses reach these only through the
	 * accessors.
	 */
	@Valid
	private String domainVersion;
	
	@Valid
	private String frameworkVersion;
	

	/**
	* @param domainVersion the domainVersion to set
	*/
	public void setDomainVersion(String domainVersion) {
		this.domainVersion = domainVersion;
	}
	/**
	 * @return the domainVersion
	 */
	public String getDomainVersion() {
		return domainVersion;
	}
	/**
	* @param frameworkVersion the frameworkVersion to set
	*/
	public void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}
	/**
	 * @return the frameworkVersion
	 */
	public String getFrameworkVersion() {
		return frameworkVersion;
	}


	@Override
	public OsaClientInfo clone() throws CloneNotSupportedException {
		return (OsaClientInfo) super.clone();
	}

/**
 * Return attributes map for serialization
 * 
 * Careful keep order of parameter!
 * 
 * @return the map of attributes serialized incl. superclasses
 */
	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		// The parent's map comes first, so its 16 keys keep their order. DomainVersion becomes
		// entry 17 and FrameworkVersion entry 18.
		Map<String, Object> attributes = super.getODataTypeAttributes();

		attributes.put(DomainVersion, this.domainVersion);

		attributes.put(FrameworkVersion, this.frameworkVersion);


		return attributes;
	}
    /**
     * Create new builder instance from OsaClientInfo instance
     *
     * @return new builder with instance initialized with default values
     */
	@SuppressWarnings("unchecked")
	public static OsaClientInfoBuilder<?> builder() {
        return (OsaClientInfoBuilder<?>) builder(new OsaClientInfo());
    }

     /**
     * Create new builder instance from given OsaClientInfo instance
     *
     * @param instance to use in builder 
     * @return new builder with given instance initialized 
     */
    public static OsaClientInfoBuilder<?> builder(OsaClientInfo instance) {
        return new OsaClientInfoBuilder<>(instance);
    }

	/**
	* The builder helper for convenient initialization.
	* @param <T> type of builder - used for derived builders 
	*/
	public static class OsaClientInfoBuilder<T extends OsaClientInfoBuilder<T>> extends ClientInfo.ClientInfoBuilder<T> {

		private OsaClientInfo instance = null;

		protected OsaClientInfoBuilder(OsaClientInfo instance) {
			super(instance);
            // Keeps a typed reference for the two added setters. It is the same object the parent
            // builder fills.
            this.instance = instance;
		}


        /**
        * Return built instance
        *
        * @return instance of OsaClientInfo
        */
		public OsaClientInfo build() {
			// Overrides ClientInfoBuilder.build with a narrower return type. It still returns the
			// one shared instance.
			return instance;
		}

		
    	/**
	    * Set domainVersion
	    *
	    * @param domainVersion 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setDomainVersion(String domainVersion) {
			instance.setDomainVersion(domainVersion);
			// With T bound to this builder, inherited setters return this type. Chains can
			// therefore mix parent and subclass setters in any order.
			return (T) this;
		}

    	/**
	    * Set frameworkVersion
	    *
	    * @param frameworkVersion 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setFrameworkVersion(String frameworkVersion) {
			instance.setFrameworkVersion(frameworkVersion);
			return (T) this;
		}
	}
}
