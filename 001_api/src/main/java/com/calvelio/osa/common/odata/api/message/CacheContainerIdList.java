/*
 * Wraps a list of cache container ids as an OData type with a single "Item" attribute. It extends
 * ODataType directly, so its attribute map is made new here rather than taken from a parent
 * override. Its builder stands alone and is not derived from a message builder.
 */
package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@MappedNamespace(name = "common.message")
public class CacheContainerIdList extends ODataType {
	private static final long serialVersionUID = 54L;
	public static final String Item = "Item";
	@Valid
	private List<CacheContainerId> item;
	
	/**
	 * Stores the caller's list reference, so later changes to that list show through getItem and
	 * the attributes.
	 */
	public void setItem(List<CacheContainerId> item) {
		this.item = item;
	}
	public List<CacheContainerId> getItem() {
		return item;
	}

	@Override
	public CacheContainerIdList clone() throws CloneNotSupportedException {
		return (CacheContainerIdList) super.clone();
	}

	protected Map<String, Object> getODataTypeAttributes() {
		final Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put(CacheContainerIdList.Item, this.item);
		return attributes;
	}
	
	public static CacheContainerIdListBuilder<?> builder () {
		return builder(new CacheContainerIdList());
	}
	public static CacheContainerIdListBuilder<?> builder (final CacheContainerIdList instance) {
		return new CacheContainerIdListBuilder<>(instance);
	}
	
	public static class CacheContainerIdListBuilder<T extends CacheContainerIdListBuilder<T>> {
		private CacheContainerIdList instance;
		
		protected CacheContainerIdListBuilder(final CacheContainerIdList instance) {
			this.instance = instance;
		}
		public CacheContainerIdList build () {
			return this.instance;
		}
		
		@SuppressWarnings("unchecked")
		public T setItem(List<CacheContainerId> item){
			this.instance.setItem(item);
			return (T) this;
		}
	}
}
