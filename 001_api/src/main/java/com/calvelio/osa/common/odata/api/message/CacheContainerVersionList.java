/*
 * Holds a list of cache container versions, shaped like the id list: one "Item" attribute, a
 * standalone builder, and ODataType as its direct parent. Validation goes on into each
 * CacheContainerVersion, so an element with a missing id or version fails validation of the whole
 * list, while the list itself may be null.
 */
package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@MappedNamespace(name = "common.message")
public class CacheContainerVersionList extends ODataType {
	private static final long serialVersionUID = 54L;
	public static final String Item = "Item";
	@Valid
	private List<CacheContainerVersion> item;
	
	public void setItem(List<CacheContainerVersion> item) {
		this.item = item;
	}
	public List<CacheContainerVersion> getItem() {
		return item;
	}

	@Override
	public CacheContainerVersionList clone() throws CloneNotSupportedException {
		return (CacheContainerVersionList) super.clone();
	}

	/**
	 * Makes a new LinkedHashMap on every call, so a caller can change the returned map without
	 * affecting later calls, though the list inside is shared.
	 */
	protected Map<String, Object> getODataTypeAttributes() {
		final Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put(CacheContainerVersionList.Item, this.item);
		return attributes;
	}
	
	public static CacheContainerVersionListBuilder<?> builder () {
		return builder(new CacheContainerVersionList());
	}
	public static CacheContainerVersionListBuilder<?> builder (final CacheContainerVersionList instance) {
		return new CacheContainerVersionListBuilder<>(instance);
	}
	
	public static class CacheContainerVersionListBuilder<T extends CacheContainerVersionListBuilder<T>> {
		private CacheContainerVersionList instance;
		
		protected CacheContainerVersionListBuilder(final CacheContainerVersionList instance) {
			this.instance = instance;
		}
		public CacheContainerVersionList build () {
			return this.instance;
		}
		
		/**
		 * Passes the list on as given, so both an empty list and a null list are stored.
		 */
		@SuppressWarnings("unchecked")
		public T setItem(List<CacheContainerVersion> item){
			this.instance.setItem(item);
			return (T) this;
		}
	}
}
