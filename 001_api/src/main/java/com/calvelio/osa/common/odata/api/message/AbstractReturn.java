/*
 * Message type between AbstractMessage and AbstractResponse that adds no fields or attributes. Its
 * builder only narrows the return type of build to AbstractReturn, and AbstractResponseBuilder
 * extends it.
 */
package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

@MappedNamespace(name = "common.message")
public abstract class AbstractReturn extends AbstractMessage {
	private static final long serialVersionUID = 54L;

	@Override
	public AbstractReturn clone() throws CloneNotSupportedException {
		return (AbstractReturn) super.clone();
	}

	/**
	 * Passes on the parent's empty LinkedHashMap unchanged for subclasses to add to.
	 */
	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		final Map<String, Object> attributes = super.getODataTypeAttributes();
		return attributes;
	}
	
	public static class AbstractReturnBuilder<T extends AbstractReturnBuilder<T>> extends AbstractMessageBuilder<T> {
		private AbstractReturn instance;
		
		protected AbstractReturnBuilder(final AbstractReturn instance) {
			super(instance);
			this.instance = instance;
		}
		@Override
		public AbstractReturn build () {
			return this.instance;
		}
	}
}
