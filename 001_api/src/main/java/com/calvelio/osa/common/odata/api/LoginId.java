/*
 * Login identifier that adds no fields of its own to AbstractId. Its builder wraps one LoginId and
 * build() returns that same object, and its attribute map is exactly the one the parent builds.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
 * An object used to uniquely identify a Login.
 */
@MappedNamespace(name = "common")
public class LoginId extends AbstractId {
	private static final long serialVersionUID = 54L;

	@Override
	public LoginId clone() throws CloneNotSupportedException {
		return (LoginId) super.clone();
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = super.getODataTypeAttributes();
		return attributes;
	}

	public static LoginIdBuilder<?> builder() {
		return builder(new LoginId());
	}

	public static LoginIdBuilder<?> builder(LoginId instance) {
		return new LoginIdBuilder<>(instance);
	}

	public static class LoginIdBuilder<T extends LoginIdBuilder<T>> extends AbstractIdBuilder<T> {

		/**
		 * Kept typed as LoginId so build() can return the subtype without a cast.
		 */
		private LoginId instance;

		protected LoginIdBuilder(LoginId instance) {
			super(instance);
			this.instance = instance;
		}

		@Override
		public LoginId build() {
			return instance;
		}
	}

}
