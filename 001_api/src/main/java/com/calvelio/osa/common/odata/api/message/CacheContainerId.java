/*
 * Identifier type for cache containers that takes all its data from AbstractId and adds no
 * attributes. It is the id field type of CacheContainerVersion and the element type of
 * CacheContainerIdList. builder() wraps a new instance, while builder(instance) lets an existing
 * object be changed through the builder.
 */
package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.common.odata.api.AbstractId;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

@MappedNamespace(name = "common.message")
public class CacheContainerId extends AbstractId {
	private static final long serialVersionUID = 54L;

	@Override
	public CacheContainerId clone() throws CloneNotSupportedException {
		return (CacheContainerId) super.clone();
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		final Map<String, Object> attributes = super.getODataTypeAttributes();
		return attributes;
	}
	
	public static CacheContainerIdBuilder<?> builder () {
		return builder(new CacheContainerId());
	}
	public static CacheContainerIdBuilder<?> builder (final CacheContainerId instance) {
		return new CacheContainerIdBuilder<>(instance);
	}
	
	/**
	 * build returns the wrapped object itself, not a copy.
	 */
	public static class CacheContainerIdBuilder<T extends CacheContainerIdBuilder<T>> extends AbstractIdBuilder<T> {
		private CacheContainerId instance;
		
		protected CacheContainerIdBuilder(final CacheContainerId instance) {
			super(instance);
			this.instance = instance;
		}
		@Override
		public CacheContainerId build () {
			return this.instance;
		}
	}
}
