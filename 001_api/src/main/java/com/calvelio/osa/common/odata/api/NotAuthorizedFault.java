/*
 * Client fault listing the CommonId of each resource the request was refused access to. Unlike the
 * product fault it derives from AbstractClientFault, so it inherits that parent's attributes and
 * builder chain. The builder changes the instance it was created with, so builder(existing) edits
 * an existing fault in place.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

/**
 * Notifies that login does not have access to one or more of the resources referenced in the request.
 */
@MappedNamespace(name = "common")
public class NotAuthorizedFault extends AbstractClientFault {
	private static final long serialVersionUID = 54L;

	public static final String UnauthorizedResourceId = "UnauthorizedResourceId";

	/**
	 * Identifies the unauthorized resource
	 */
	@Valid
	private List<CommonId> unauthorizedResourceId;

	/**
	 * Identifies the unauthorized resource
	 */
	public void setUnauthorizedResourceId(List<CommonId> unauthorizedResourceId) {
		// Keeps the list by reference; a caller that keeps adding to it after this call changes
		// what the fault reports.
		this.unauthorizedResourceId = unauthorizedResourceId;
	}

	/**
	 * Identifies the unauthorized resource
	 */
	public List<CommonId> getUnauthorizedResourceId() {
		return this.unauthorizedResourceId;
	}

	@Override
	public NotAuthorizedFault clone() throws CloneNotSupportedException {
		return (NotAuthorizedFault) super.clone();
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = super.getODataTypeAttributes();
		// The parent's map is taken first and then extended, so this key sits alongside the
		// inherited attributes; a null list still produces an entry.
		attributes.put(UnauthorizedResourceId, unauthorizedResourceId);
		return attributes;
	}

	public static NotAuthorizedFaultBuilder<?> builder() {
		return builder(new NotAuthorizedFault());
	}

	public static NotAuthorizedFaultBuilder<?> builder(NotAuthorizedFault instance) {
		return new NotAuthorizedFaultBuilder<>(instance);
	}

	public static class NotAuthorizedFaultBuilder<T extends NotAuthorizedFaultBuilder<T>>
			extends AbstractClientFaultBuilder<T> {

		private NotAuthorizedFault instance;

		protected NotAuthorizedFaultBuilder(NotAuthorizedFault instance) {
			super(instance);
			this.instance = instance;
		}

		@Override
		public NotAuthorizedFault build() {
			return instance;
		}

		public T setUnauthorizedResourceId(List<CommonId> unauthorizedResourceId) {
			this.instance.setUnauthorizedResourceId(unauthorizedResourceId);
			// The unchecked cast holds because T is bound to this builder's own subtype, which
			// lets chained calls keep a subclass's setters.
			return (T) this;
		}
	}

}
