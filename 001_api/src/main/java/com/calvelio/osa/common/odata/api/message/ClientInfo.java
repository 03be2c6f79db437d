package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.common.odata.api.ExtensionItem;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
* 
* Contains information about the calling client
* 
*/ 

@MappedNamespace(name="common.message")
public class ClientInfo extends ODataType {

	/**
	 * Changing this value makes ClientInfo objects serialized under the old value fail to
	 * deserialize. Subclasses declare their own value.
	 */
	private static final long serialVersionUID = 54L;
	
	public ClientInfo() {
		super();
	};
	
	// Constants for metadata properties:

	public static final String ClientId = "ClientId";

	/**
	 * Each constant's text is the key written by getODataTypeAttributes. Changing a value renames
	 * that property in the serialized form.
	 */
	public static final String Version = "Version";

	public static final String InstanceId = "InstanceId";

	public static final String InstanceTag = "InstanceTag";

	public static final String Locale = "Locale";

	public static final String Timezone = "Timezone";

	public static final String MachineName = "MachineName";

	public static final String OperatingSystemName = "OperatingSystemName";

	public static final String OperatingSystemVersion = "OperatingSystemVersion";

	public static final String DeviceModel = "DeviceModel";

	public static final String DeviceModelVersion = "DeviceModelVersion";

	public static final String RuntimeName = "RuntimeName";

	public static final String RuntimeVersion = "RuntimeVersion";

	public static final String Origin = "Origin";

	public static final String OriginIp = "OriginIp";

	public static final String ExtensionItems = "ExtensionItems";

	
	/**
	 * ClientId and InstanceId are both a String constant and a type here. In an expression the
	 * simple name means the constant, so use those names only as types. clientId and instanceId
	 * are the required fields, but the setters still accept null; only a validation run reports
	 * it.
	 */
	@Valid
	@NotNull
	protected ClientId clientId;
	
	@Valid
	protected String version;
	
	@Valid
	@NotNull
	protected InstanceId instanceId;
	
	@Valid
	protected String instanceTag;
	
	@Valid
	protected String locale;
	
	@Valid
	protected String timezone;
	
	@Valid
	protected String machineName;
	
	@Valid
	protected String operatingSystemName;
	
	@Valid
	protected String operatingSystemVersion;
	
	@Valid
	protected String deviceModel;
	
	@Valid
	protected String deviceModelVersion;
	
	@Valid
	protected String runtimeName;
	
	@Valid
	protected String runtimeVersion;
	
	/**
	 * origin holds a whole ClientInfo, so a chain of origins is written as nested objects under
	 * the Origin key.
	 */
	@Valid
	protected ClientInfo origin;
	
	@Valid
	protected String originIp;
	
	@Valid
	protected List<ExtensionItem> extensionItems;
	

	/**
	* @param clientId the clientId to set
	*/
	public void setClientId(ClientId clientId) {
		this.clientId = clientId;
	}
	/**
	 * @return the clientId
	 */
	public ClientId getClientId() {
		return clientId;
	}
	/**
	* @param version the version to set
	*/
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	/**
	* @param instanceId the instanceId to set
	*/
	public void setInstanceId(InstanceId instanceId) {
		this.instanceId = instanceId;
	}
	/**
	 * @return the instanceId
	 */
	public InstanceId getInstanceId() {
		return instanceId;
	}
	/**
	* @param instanceTag the instanceTag to set
	*/
	public void setInstanceTag(String instanceTag) {
		this.instanceTag = instanceTag;
	}
	/**
	 * @return the instanceTag
	 */
	public String getInstanceTag() {
		return instanceTag;
	}
	/**
	* @param locale the locale to set
	*/
	public void setLocale(String locale) {
		this.locale = locale;
	}
	/**
	 * @return the locale
	 */
	public String getLocale() {
		return locale;
	}
	/**
	* @param timezone the timezone to set
	*/
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	/**
	 * @return the timezone
	 */
	public String getTimezone() {
		return timezone;
	}
	/**
	* @param machineName the machineName to set
	*/
	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}
	/**
	 * @return the machineName
	 */
	public String getMachineName() {
		return machineName;
	}
	/**
	* @param operatingSystemName the operatingSystemName to set
	*/
	public void setOperatingSystemName(String operatingSystemName) {
		this.operatingSystemName = operatingSystemName;
	}
	/**
	 * @return the operatingSystemName
	 */
	public String getOperatingSystemName() {
		return operatingSystemName;
	}
	/**
	* @param operatingSystemVersion the operatingSystemVersion to set
	*/
	public void setOperatingSystemVersion(String operatingSystemVersion) {
		this.operatingSystemVersion = operatingSystemVersion;
	}
	/**
	 * @return the operatingSystemVersion
	 */
	public String getOperatingSystemVersion() {
		return operatingSystemVersion;
	}
	/**
	* @param deviceModel the deviceModel to set
	*/
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	/**
	 * @return the deviceModel
	 */
	public String getDeviceModel() {
		return deviceModel;
	}
	/**
	* @param deviceModelVersion the deviceModelVersion to set
	*/
	public void setDeviceModelVersion(String deviceModelVersion) {
		this.deviceModelVersion = deviceModelVersion;
	}
	/**
	 * @return the deviceModelVersion
	 */
	public String getDeviceModelVersion() {
		return deviceModelVersion;
	}
	/**
	* @param runtimeName the runtimeName to set
	*/
	public void setRuntimeName(String runtimeName) {
		this.runtimeName = runtimeName;
	}
	/**
	 * @return the runtimeName
	 */
	public String getRuntimeName() {
		return runtimeName;
	}
	/**
	* @param runtimeVersion the runtimeVersion to set
	*/
	public void setRuntimeVersion(String runtimeVersion) {
		this.runtimeVersion = runtimeVersion;
	}
	/**
	 * @return the runtimeVersion
	 */
	public String getRuntimeVersion() {
		return runtimeVersion;
	}
	/**
	* @param origin the origin to set
	*/
	public void setOrigin(ClientInfo origin) {
		this.origin = origin;
	}
	/**
	 * @return the origin
	 */
	public ClientInfo getOrigin() {
		return origin;
	}
	/**
	* @param originIp the originIp to set
	*/
	public void setOriginIp(String originIp) {
		this.originIp = originIp;
	}
	/**
	 * @return the originIp
	 */
	public String getOriginIp() {
		return originIp;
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
	 * Narrows the return type so callers get a ClientInfo without a cast.
	 */
	@Override
	public ClientInfo clone() throws CloneNotSupportedException {
		return (ClientInfo) super.clone();
	}

/**
 * Return attributes map for serialization
 * 
 * Careful keep order of parameter!
 * 
 * @return the map of attributes serialized
 */
	protected Map<String, Object> getODataTypeAttributes() {
		// LinkedHashMap keeps insertion order, so the order of the puts below is the serialized
		// order. Every key is put even when its value is null, so the map always holds 16 entries.
		// Subclasses append their keys after ExtensionItems.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();

		attributes.put(ClientId, this.clientId);

		attributes.put(Version, this.version);

		attributes.put(InstanceId, this.instanceId);

		attributes.put(InstanceTag, this.instanceTag);

		attributes.put(Locale, this.locale);

		attributes.put(Timezone, this.timezone);

		attributes.put(MachineName, this.machineName);

		attributes.put(OperatingSystemName, this.operatingSystemName);

		attributes.put(OperatingSystemVersion, this.operatingSystemVersion);

		attributes.put(DeviceModel, this.deviceModel);

		attributes.put(DeviceModelVersion, this.deviceModelVersion);

		attributes.put(RuntimeName, this.runtimeName);

		attributes.put(RuntimeVersion, this.runtimeVersion);

		attributes.put(Origin, this.origin);

		attributes.put(OriginIp, this.originIp);

		// The list is put as the same reference the setter stored. Changes made to that list later
		// show up in the next map built.
		attributes.put(ExtensionItems, this.extensionItems);


		return attributes;
	}

    /**
     * Create new builder instance from ClientInfo instance
     *
     * @return new builder with instance initialized with default values
     */
	@SuppressWarnings("unchecked")
	public static ClientInfoBuilder<?> builder() {
        // Starts from a fresh ClientInfo with every field null.
        return (ClientInfoBuilder<?>) builder(new ClientInfo());
    }

     /**
     * Create new builder instance from given ClientInfo instance
     *
     * @param instance to use in builder 
     * @return new builder with given instance initialized 
     */
    public static ClientInfoBuilder<?> builder(ClientInfo instance) {
        // Setter calls write straight into the given instance; nothing is copied.
        return new ClientInfoBuilder<>(instance);
    }

	/**
	* The builder helper for convenient initialization.
	* @param <T> type of builder - used for derived builders 
	*/
	public static class ClientInfoBuilder<T extends ClientInfoBuilder<T>>  {

		/**
		 * Private, so subclass builders keep their own typed reference to the same object.
		 */
		private ClientInfo instance = null;

		protected ClientInfoBuilder(ClientInfo instance) {
            this.instance = instance;
		}

        /**
        * Return built instance
        *
        * @return instance of ClientInfo
        */
		public ClientInfo build() {
			// Returns the object being filled, not a copy. Setter calls made after build() still
			// change the returned object, and every call returns that same object.
			return instance;
		}

		
    	/**
	    * Set clientId
	    *
	    * @param clientId 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setClientId(ClientId clientId) {
			instance.setClientId(clientId);
			// The cast holds because subclass builders bind T to themselves. For example,
			// OsaClientInfo.builder().setVersion("1").setDomainVersion("2") compiles, since
			// setVersion returns the OsaClientInfo builder type.
			return (T) this;
		}

    	/**
	    * Set version
	    *
	    * @param version 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setVersion(String version) {
			instance.setVersion(version);
			return (T) this;
		}

    	/**
	    * Set instanceIdentifier
	    *
	    * @param instanceIdentifier 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setInstanceId(InstanceId instanceIdentifier) {
			instance.setInstanceId(instanceIdentifier);
			return (T) this;
		}

    	/**
	    * Set instanceTag
	    *
	    * @param instanceTag 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setInstanceTag(String instanceTag) {
			instance.setInstanceTag(instanceTag);
			return (T) this;
		}

    	/**
	    * Set locale
	    *
	    * @param locale 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setLocale(String locale) {
			instance.setLocale(locale);
			return (T) this;
		}

    	/**
	    * Set timezone
	    *
	    * @param timezone 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setTimezone(String timezone) {
			instance.setTimezone(timezone);
			return (T) this;
		}

    	/**
	    * Set machineName
	    *
	    * @param machineName 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setMachineName(String machineName) {
			instance.setMachineName(machineName);
			return (T) this;
		}

    	/**
	    * Set operatingSystemName
	    *
	    * @param operatingSystemName 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setOperatingSystemName(String operatingSystemName) {
			instance.setOperatingSystemName(operatingSystemName);
			return (T) this;
		}

    	/**
	    * Set operatingSystemVersion
	    *
	    * @param operatingSystemVersion 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setOperatingSystemVersion(String operatingSystemVersion) {
			instance.setOperatingSystemVersion(operatingSystemVersion);
			return (T) this;
		}

    	/**
	    * Set deviceModel
	    *
	    * @param deviceModel 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setDeviceModel(String deviceModel) {
			instance.setDeviceModel(deviceModel);
			return (T) this;
		}

    	/**
	    * Set deviceModelVersion
	    *
	    * @param deviceModelVersion 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setDeviceModelVersion(String deviceModelVersion) {
			instance.setDeviceModelVersion(deviceModelVersion);
			return (T) this;
		}

    	/**
	    * Set runtimeName
	    *
	    * @param runtimeName 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setRuntimeName(String runtimeName) {
			instance.setRuntimeName(runtimeName);
			return (T) this;
		}

    	/**
	    * Set runtimeVersion
	    *
	    * @param runtimeVersion 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setRuntimeVersion(String runtimeVersion) {
			instance.setRuntimeVersion(runtimeVersion);
			return (T) this;
		}

    	/**
	    * Set origin
	    *
	    * @param origin 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setOrigin(ClientInfo origin) {
			instance.setOrigin(origin);
			return (T) this;
		}

    	/**
	    * Set originIp
	    *
	    * @param originIp 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setOriginIp(String originIp) {
			instance.setOriginIp(originIp);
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
	}
}
