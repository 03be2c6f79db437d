/*
 * Defines a fault with an optional Integer limit, built on the unexpected-server fault, plus a
 * builder that sets that limit. getODataTypeAttributes takes the parent's attribute map and then
 * adds the limit under the "Limit" key, so the parent's entries are put first.
 */
package com.calvelio.osa.common.odata.api.faults;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.Map;

@MappedNamespace(name = "common.unchecked")
public class RequestTooLargeFault extends UnexpectedServerFault {
	private static final long serialVersionUID = 54L;
	public static final String Limit = "Limit";
	@Valid
	private Integer limit;
	
	public void setLimit(Integer limit) {
		this.limit = limit;
	}
	public Integer getLimit() {
		return limit;
	}

	@Override
	public RequestTooLargeFault clone() throws CloneNotSupportedException {
		return (RequestTooLargeFault) super.clone();
	}

	/**
	 * The limit is put without a null check, so an unset limit is passed to the map as null.
	 */
	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		final Map<String, Object> attributes = super.getODataTypeAttributes();
		attributes.put(RequestTooLargeFault.Limit, this.limit);
		return attributes;
	}
	
	public static RequestTooLargeFaultBuilder<?> builder () {
		return builder(new RequestTooLargeFault());
	}
	public static RequestTooLargeFaultBuilder<?> builder (final RequestTooLargeFault instance) {
		return new RequestTooLargeFaultBuilder<>(instance);
	}
	
	/**
	 * The builder edits the instance it wraps, and build returns that same object, so a setter
	 * called after build still changes it.
	 */
	public static class RequestTooLargeFaultBuilder<T extends RequestTooLargeFaultBuilder<T>> extends UnexpectedServerFaultBuilder<T> {
		private RequestTooLargeFault instance;
		
		protected RequestTooLargeFaultBuilder(final RequestTooLargeFault instance) {
			super(instance);
			this.instance = instance;
		}
		@Override
		public RequestTooLargeFault build () {
			return this.instance;
		}
		
		@SuppressWarnings("unchecked")
		public T setLimit(Integer limit){
			this.instance.setLimit(limit);
			return (T) this;
		}
	}
}
