package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.common.odata.api.ExtensionItem;
import com.calvelio.osa.common.odata.api.Permissions;
import com.calvelio.osa.common.odata.api.ProductId;
import com.calvelio.osa.common.odata.api.SecurityToken;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
* 
* This message request info object contains system information of a request
* 
*/ 

@MappedNamespace(name="common.message")
public class RequestInfo extends ODataType {

	/**
	 * Changing this value breaks reading back RequestInfo objects serialized under the old value.
	 */
	private static final long serialVersionUID = 54L;
	
	public RequestInfo() {
		super();
	};
	
	// Constants for metadata properties:

	public static final String ClientInfo = "ClientInfo";

	/**
	 * ClientInfo, SecurityToken, CorrelationId, ProductId and Permissions here are both String
	 * constants and type names. In an expression such as ClientInfo.builder() the simple name
	 * resolves to the String constant, so reach those types' static members through a qualified
	 * name.
	 */
	public static final String SecurityToken = "SecurityToken";

	public static final String CorrelationId = "CorrelationId";

	public static final String ExtensionItems = "ExtensionItems";

	public static final String ProductId = "ProductId";

	public static final String NoCache = "NoCache";

	public static final String Timestamp = "Timestamp";

	public static final String Tenant = "Tenant";

	public static final String ResourceId = "ResourceId";

	public static final String Apikey = "Apikey";

	public static final String Permissions = "Permissions";

	
	@Valid
	@NotNull
	private OsaClientInfo clientInfo;
	
	@Valid
	private SecurityToken securityToken;
	
	@Valid
	private CorrelationId correlationId;
	
	@Valid
	private List<ExtensionItem> extensionItems;
	
	@Valid
	private ProductId productId;
	
	/**
	 * Boxed so it can stay null, which is distinct from false. getNoCache() may return null, and
	 * unboxing that into a boolean throws a NullPointerException.
	 */
	@Valid
	private Boolean noCache;
	
	/**
	 * ZonedDateTime keeps the zone, so two timestamps for the same instant in different zones are
	 * different values.
	 */
	@Valid
	private ZonedDateTime timestamp;
	
	@Valid
	private String tenant;
	
	@Valid
	private String resourceId;
	
	/**
	 * Held as a list of strings, stored and serialized as the same list reference given to the
	 * setter.
	 */
	@Valid
	private List<String> apikey;
	
	@Valid
	private Permissions permissions;
	

	/**
	* @param clientInfo the clientInfo to set
	*/
	public void setClientInfo(OsaClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}
	/**
	 * @return the clientInfo
	 */
	public OsaClientInfo getClientInfo() {
		return clientInfo;
	}
	/**
	* @param securityToken the securityToken to set
	*/
	public void setSecurityToken(SecurityToken securityToken) {
		this.securityToken = securityToken;
	}
	/**
	 * @return the securityToken
	 */
	public SecurityToken getSecurityToken() {
		return securityToken;
	}
	/**
	* @param correlationId the correlationId to set
	*/
	public void setCorrelationId(CorrelationId correlationId) {
		this.correlationId = correlationId;
	}
	/**
	 * @return the correlationId
	 */
	public CorrelationId getCorrelationId() {
		return correlationId;
	}
	/**
	* @param extensionItems the extensionItems to set
	*/
	public void setExtensionItems(List<ExtensionItem> extensionItems) {
		this.extensionItems = extensionItems;
	}
	/**
	 * @return the extensionItems
	 */
	public List<ExtensionItem> getExtensionItems() {
		return extensionItems;
	}
	/**
	* @param productId the productId to set
	*/
	public void setProductId(ProductId productId) {
		this.productId = productId;
	}
	/**
	 * @return the productId
	 */
	public ProductId getProductId() {
		return productId;
	}
	/**
	* @param noCache the noCache to set
	*/
	public void setNoCache(Boolean noCache) {
		this.noCache = noCache;
	}
	/**
	 * @return the noCache
	 */
	public Boolean getNoCache() {
		return noCache;
	}
	/**
	* @param timestamp the timestamp to set
	*/
	public void setTimestamp(ZonedDateTime timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * @return the timestamp
	 */
	public ZonedDateTime getTimestamp() {
		return timestamp;
	}
	/**
	* @param tenant the tenant to set
	*/
	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
	/**
	 * @return the tenant
	 */
	public String getTenant() {
		return tenant;
	}
	/**
	* @param resourceId the resourceId to set
	*/
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	/**
	 * @return the resourceId
	 */
	public String getResourceId() {
		return resourceId;
	}
	/**
	* @param apikey the apikey to set
	*/
	public void setApikey(List<String> apikey) {
		this.apikey = apikey;
	}
	/**
	 * @return the apikey
	 */
	public List<String> getApikey() {
		return apikey;
	}
	/**
	* @param permissions the permissions to set
	*/
	public void setPermissions(Permissions permissions) {
		this.permissions = permissions;
	}
	/**
	 * @return the permissions
	 */
	public Permissions getPermissions() {
		return permissions;
	}


	@Override
	public RequestInfo clone() throws CloneNotSupportedException {
		return (RequestInfo) super.clone();
	}

/**
 * Return attributes map for serialization
 * 
 * Careful keep order of parameter!
 * 
 * @return the map of attributes serialized
 */
	protected Map<String, Object> getODataTypeAttributes() {
		// Insertion order is the serialized order. All 11 keys are always written, including those
		// whose value is null.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();

		// The value is the whole OsaClientInfo object, so its 18 attributes belong under this one
		// key.
		attributes.put(ClientInfo, this.clientInfo);

		attributes.put(SecurityToken, this.securityToken);

		attributes.put(CorrelationId, this.correlationId);

		attributes.put(ExtensionItems, this.extensionItems);

		attributes.put(ProductId, this.productId);

		attributes.put(NoCache, this.noCache);

		attributes.put(Timestamp, this.timestamp);

		attributes.put(Tenant, this.tenant);

		attributes.put(ResourceId, this.resourceId);

		attributes.put(Apikey, this.apikey);

		attributes.put(Permissions, this.permissions);


		return attributes;
	}

    /**
     * Create new builder instance from RequestInfo instance
     *
     * @return new builder with instance initialized with default values
     */
	@SuppressWarnings("unchecked")
	public static RequestInfoBuilder<?> builder() {
        // Starts from a RequestInfo with every field null, clientInfo included.
        return (RequestInfoBuilder<?>) builder(new RequestInfo());
    }

     /**
     * Create new builder instance from given RequestInfo instance
     *
     * @param instance to use in builder 
     * @return new builder with given instance initialized 
     */
    public static RequestInfoBuilder<?> builder(RequestInfo instance) {
        // Writes directly into the given instance; no copy is made.
        return new RequestInfoBuilder<>(instance);
    }

	/**
	* The builder helper for convenient initialization.
	* @param <T> type of builder - used for derived builders 
	*/
	public static class RequestInfoBuilder<T extends RequestInfoBuilder<T>>  {

		private RequestInfo instance = null;

		protected RequestInfoBuilder(RequestInfo instance) {
            this.instance = instance;
		}

        /**
        * Return built instance
        *
        * @return instance of RequestInfo
        */
		public RequestInfo build() {
			// Returns the object being filled, not a copy. Setter calls made after build() still
			// change it.
			return instance;
		}

		
    	/**
	    * Set clientInfo
	    *
	    * @param clientInfo 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setClientInfo(OsaClientInfo clientInfo) {
			instance.setClientInfo(clientInfo);
			// The unchecked cast holds because T is bound to this builder type or a subclass of
			// it.
			return (T) this;
		}

    	/**
	    * Set securityToken
	    *
	    * @param securityToken 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setSecurityToken(SecurityToken securityToken) {
			instance.setSecurityToken(securityToken);
			return (T) this;
		}

    	/**
	    * Set correlationId
	    *
	    * @param correlationId 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setCorrelationId(CorrelationId correlationId) {
			instance.setCorrelationId(correlationId);
			return (T) this;
		}

    	/**
	    * Set extensionItems
	    *
	    * @param extensionItems 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setExtensionItems(List<ExtensionItem> extensionItems) {
			instance.setExtensionItems(extensionItems);
			return (T) this;
		}

    	/**
	    * Set productId
	    *
	    * @param productId 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setProductId(ProductId productId) {
			instance.setProductId(productId);
			return (T) this;
		}

    	/**
	    * Set noCache
	    *
	    * @param noCache 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setNoCache(Boolean noCache) {
			instance.setNoCache(noCache);
			return (T) this;
		}

    	/**
	    * Set timestamp
	    *
	    * @param timestamp 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setTimestamp(ZonedDateTime timestamp) {
			instance.setTimestamp(timestamp);
			return (T) this;
		}

    	/**
	    * Set tenant
	    *
	    * @param tenant 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setTenant(String tenant) {
			instance.setTenant(tenant);
			return (T) this;
		}

    	/**
	    * Set resourceId
	    *
	    * @param resourceId 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setResourceId(String resourceId) {
			instance.setResourceId(resourceId);
			return (T) this;
		}

    	/**
	    * Set apikey
	    *
	    * @param apikey 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setApikey(List<String> apikey) {
			instance.setApikey(apikey);
			return (T) this;
		}

    	/**
	    * Set permissions
	    *
	    * @param permissions 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setPermissions(Permissions permissions) {
			instance.setPermissions(permissions);
			return (T) this;
		}
	}
}
