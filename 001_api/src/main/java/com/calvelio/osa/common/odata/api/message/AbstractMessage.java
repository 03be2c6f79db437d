/*
 * Root of the message types. It starts each attribute map as a new LinkedHashMap, so subclass
 * overrides that call super and then put their own keys keep a parent-first order.
 */
package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common.message")
public abstract class AbstractMessage extends ODataType {
	private static final long serialVersionUID = 54L;

	@Override
	public AbstractMessage clone() throws CloneNotSupportedException {
		return (AbstractMessage) super.clone();
	}

	protected Map<String, Object> getODataTypeAttributes() {
		final Map<String, Object> attributes = new LinkedHashMap<>();
		return attributes;
	}
	
	/**
	 * Has only a protected constructor that takes an existing instance, and build returns that
	 * instance itself, not a copy.
	 */
	public static class AbstractMessageBuilder<T extends AbstractMessageBuilder<T>> {
		private AbstractMessage instance;
		
		protected AbstractMessageBuilder(final AbstractMessage instance) {
			this.instance = instance;
		}
		public AbstractMessage build () {
			return this.instance;
		}
	}
}
