/*
 * Base for response messages. It derives from AbstractReturn, not directly from AbstractMessage,
 * and carries a required ResponseInfo. Its attributes start from AbstractReturn's map, which adds
 * nothing to the new map made by AbstractMessage, and then "ResponseInfo" is added.
 */
package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

@MappedNamespace(name = "common.message")
public abstract class AbstractResponse extends AbstractReturn {
	private static final long serialVersionUID = 54L;
	public static final String ResponseInfo = "ResponseInfo";
	@Valid
	@NotNull
	private ResponseInfo responseInfo;
	
	public void setResponseInfo(ResponseInfo responseInfo) {
		this.responseInfo = responseInfo;
	}
	public ResponseInfo getResponseInfo() {
		return responseInfo;
	}

	@Override
	public AbstractResponse clone() throws CloneNotSupportedException {
		return (AbstractResponse) super.clone();
	}

	/**
	 * The base map is a LinkedHashMap, so a null responseInfo is still stored as a key with a null
	 * value.
	 */
	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		final Map<String, Object> attributes = super.getODataTypeAttributes();
		attributes.put(AbstractResponse.ResponseInfo, this.responseInfo);
		return attributes;
	}
	
	public static class AbstractResponseBuilder<T extends AbstractResponseBuilder<T>> extends AbstractReturnBuilder<T> {
		private AbstractResponse instance;
		
		protected AbstractResponseBuilder(final AbstractResponse instance) {
			super(instance);
			this.instance = instance;
		}
		@Override
		public AbstractResponse build () {
			return this.instance;
		}
		
		/**
		 * Returns the builder as T, so calls can go on into subclass-specific setters.
		 */
		@SuppressWarnings("unchecked")
		public T setResponseInfo(ResponseInfo responseInfo){
			this.instance.setResponseInfo(responseInfo);
			return (T) this;
		}
	}
}
