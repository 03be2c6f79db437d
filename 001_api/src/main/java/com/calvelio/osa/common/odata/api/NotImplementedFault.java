/*
 * Client fault with no fields of its own: clone only narrows the type, the attribute map is the
 * parent's unchanged, and the builder returns the very instance it wraps.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

@MappedNamespace(name = "common")
public class NotImplementedFault extends CommonClientFault {
	private static final long serialVersionUID = 54L;

	@Override
	public NotImplementedFault clone() throws CloneNotSupportedException {
		return (NotImplementedFault) super.clone();
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = super.getODataTypeAttributes();
		return attributes;
	}

	public static NotImplementedFaultBuilder<?> builder() {
		return builder(new NotImplementedFault());
	}

	public static NotImplementedFaultBuilder<?> builder(NotImplementedFault instance) {
		return new NotImplementedFaultBuilder<>(instance);
	}

	public static class NotImplementedFaultBuilder<T extends NotImplementedFaultBuilder<T>>
			extends CommonClientFaultBuilder<T> {

		/**
		 * Typed copy of the reference the parent builder also receives, so build() can return
		 * NotImplementedFault directly; both point to one object.
		 */
		private NotImplementedFault instance;

		protected NotImplementedFaultBuilder(NotImplementedFault instance) {
			super(instance);
			this.instance = instance;
		}

		@Override
		public NotImplementedFault build() {
			return instance;
		}

	}

}
