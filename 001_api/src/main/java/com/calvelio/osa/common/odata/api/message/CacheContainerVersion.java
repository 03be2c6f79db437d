/*
 * Pairs a cache container id with a version string, and both are marked required for bean
 * validation. The attribute map lists "CacheContainerId" and then "Version", in that order,
 * because it is a LinkedHashMap filled in that sequence. It extends ODataType directly and has a
 * standalone builder with chained setters for both fields.
 */
package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common.message")
public class CacheContainerVersion extends ODataType {
	private static final long serialVersionUID = 54L;
	/**
	 * These are the attribute key constants. CacheContainerId here is a String constant whose name
	 * matches the id type, and the code refers to it in qualified form as
	 * CacheContainerVersion.CacheContainerId.
	 */
	public static final String CacheContainerId = "CacheContainerId";
	public static final String Version = "Version";
	@Valid
	@NotNull
	private CacheContainerId cacheContainerId;
	/**
	 * The version is free text and only non-null is checked, so an empty string passes.
	 */
	@Valid
	@NotNull
	private String version;
	
	public void setCacheContainerId(CacheContainerId cacheContainerId) {
		this.cacheContainerId = cacheContainerId;
	}
	public CacheContainerId getCacheContainerId() {
		return cacheContainerId;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getVersion() {
		return version;
	}

	@Override
	public CacheContainerVersion clone() throws CloneNotSupportedException {
		return (CacheContainerVersion) super.clone();
	}

	protected Map<String, Object> getODataTypeAttributes() {
		final Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put(CacheContainerVersion.CacheContainerId, this.cacheContainerId);
		attributes.put(CacheContainerVersion.Version, this.version);
		return attributes;
	}
	
	public static CacheContainerVersionBuilder<?> builder () {
		return builder(new CacheContainerVersion());
	}
	public static CacheContainerVersionBuilder<?> builder (final CacheContainerVersion instance) {
		return new CacheContainerVersionBuilder<>(instance);
	}
	
	/**
	 * A builder made around an existing instance edits that instance directly, so
	 * builder(v).setVersion(x) changes v in place.
	 */
	public static class CacheContainerVersionBuilder<T extends CacheContainerVersionBuilder<T>> {
		private CacheContainerVersion instance;
		
		protected CacheContainerVersionBuilder(final CacheContainerVersion instance) {
			this.instance = instance;
		}
		public CacheContainerVersion build () {
			return this.instance;
		}
		
		@SuppressWarnings("unchecked")
		public T setCacheContainerId(CacheContainerId cacheContainerId){
			this.instance.setCacheContainerId(cacheContainerId);
			return (T) this;
		}
		
		@SuppressWarnings("unchecked")
		public T setVersion(String version){
			this.instance.setVersion(version);
			return (T) this;
		}
	}
}
