/*
 * Base for request messages that carry a RequestInfo, which @NotNull makes required when the
 * object is checked with Jakarta Bean Validation. Its attribute map is the message map plus a
 * "RequestInfo" entry. The builder adds a chained setter that subclass builders inherit.
 */
package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

@MappedNamespace(name = "common.message")
public abstract class AbstractRequest extends AbstractMessage {
	private static final long serialVersionUID = 54L;
	public static final String RequestInfo = "RequestInfo";
	@Valid
	@NotNull
	private RequestInfo requestInfo;
	
	public void setRequestInfo(RequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}
	public RequestInfo getRequestInfo() {
		return requestInfo;
	}

	@Override
	public AbstractRequest clone() throws CloneNotSupportedException {
		return (AbstractRequest) super.clone();
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		final Map<String, Object> attributes = super.getODataTypeAttributes();
		attributes.put(AbstractRequest.RequestInfo, this.requestInfo);
		return attributes;
	}
	
	public static class AbstractRequestBuilder<T extends AbstractRequestBuilder<T>> extends AbstractMessageBuilder<T> {
		private AbstractRequest instance;
		
		protected AbstractRequestBuilder(final AbstractRequest instance) {
			super(instance);
			this.instance = instance;
		}
		@Override
		public AbstractRequest build () {
			return this.instance;
		}
		
		@SuppressWarnings("unchecked")
		public T setRequestInfo(RequestInfo requestInfo){
			this.instance.setRequestInfo(requestInfo);
			return (T) this;
		}
	}
}
