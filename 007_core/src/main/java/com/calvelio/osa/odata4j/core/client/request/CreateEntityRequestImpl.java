/*
 * Adapts the commons CreateEntityRequest interface onto a CreateEntityRequestWrapper: execute
 * delegates to it, getWrappedRequest lets a change set unwrap it, and isChangeSet reports false.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.CreateEntityRequest;

public class CreateEntityRequestImpl<T> implements CreateEntityRequest {
	
	private CreateEntityRequestWrapper<T> wrappedRequest;
	
	public CreateEntityRequestImpl(CreateEntityRequestWrapper<T> wrappedRequest) {
		super();
		this.wrappedRequest = wrappedRequest;	
	}
	
	public T execute() {
		return wrappedRequest.execute();
	}

	@Override
	public CreateEntityRequestWrapper<T> getWrappedRequest() {
		return wrappedRequest;
	}

	@Override
	public boolean isChangeSet() {
		return false;
	}

}
