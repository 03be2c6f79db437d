/*
 * Identifier type for clients, made the same way as CacheContainerId. All its data comes from
 * AbstractId, its attribute map is the parent's unchanged, and its builder adds only a build
 * method narrowed to ClientId. builder() starts from a new instance, and builder(instance) edits
 * the given one in place.
 */
package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.common.odata.api.AbstractId;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

@MappedNamespace(name = "common.message")
public class ClientId extends AbstractId {
	private static final long serialVersionUID = 54L;

	/**
	 * The cast relies on the parent's clone returning an object of the same runtime class.
	 */
	@Override
	public ClientId clone() throws CloneNotSupportedException {
		return (ClientId) super.clone();
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		final Map<String, Object> attributes = super.getODataTypeAttributes();
		return attributes;
	}
	
	public static ClientIdBuilder<?> builder () {
		return builder(new ClientId());
	}
	public static ClientIdBuilder<?> builder (final ClientId instance) {
		return new ClientIdBuilder<>(instance);
	}
	
	public static class ClientIdBuilder<T extends ClientIdBuilder<T>> extends AbstractIdBuilder<T> {
		private ClientId instance;
		
		protected ClientIdBuilder(final ClientId instance) {
			super(instance);
			this.instance = instance;
		}
		@Override
		public ClientId build () {
			return this.instance;
		}
	}
}
