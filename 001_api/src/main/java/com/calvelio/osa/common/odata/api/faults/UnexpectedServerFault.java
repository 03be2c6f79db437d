/*
 * Base for server faults in the "common.unchecked" namespace. It adds no attributes of its own and
 * gives a builder whose type parameter lets subclass builders, such as the request-too-large one,
 * inherit chained setters.
 */
package com.calvelio.osa.common.odata.api.faults;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

@MappedNamespace(name = "common.unchecked")
public class UnexpectedServerFault extends AbstractFault {
	private static final long serialVersionUID = 54L;

	@Override
	public UnexpectedServerFault clone() throws CloneNotSupportedException {
		return (UnexpectedServerFault) super.clone();
	}

	/**
	 * Returns AbstractFault's map unchanged, and subclasses add to it.
	 */
	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		final Map<String, Object> attributes = super.getODataTypeAttributes();
		return attributes;
	}
	
	public static UnexpectedServerFaultBuilder<?> builder () {
		return builder(new UnexpectedServerFault());
	}
	public static UnexpectedServerFaultBuilder<?> builder (final UnexpectedServerFault instance) {
		return new UnexpectedServerFaultBuilder<>(instance);
	}
	
	/**
	 * Keeps its own typed reference to the object also passed to the parent builder, so build can
	 * return UnexpectedServerFault without a cast.
	 */
	public static class UnexpectedServerFaultBuilder<T extends UnexpectedServerFaultBuilder<T>> extends AbstractFaultBuilder<T> {
		private UnexpectedServerFault instance;
		
		protected UnexpectedServerFaultBuilder(final UnexpectedServerFault instance) {
			super(instance);
			this.instance = instance;
		}
		@Override
		public UnexpectedServerFault build () {
			return this.instance;
		}
	}}
