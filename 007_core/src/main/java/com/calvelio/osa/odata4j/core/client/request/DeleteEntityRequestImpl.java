/*
 * Adapts the commons DeleteEntityRequest interface onto a DeleteEntityRequestWrapper: execute
 * delegates to it, getWrappedRequest lets a change set unwrap it, and isChangeSet reports false.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.DeleteEntityRequest;

public class DeleteEntityRequestImpl implements DeleteEntityRequest {
	
	private DeleteEntityRequestWrapper wrappedRequest;
	
	public DeleteEntityRequestImpl(DeleteEntityRequestWrapper wrappedRequest) {
		super();
		this.wrappedRequest = wrappedRequest;	
	}
	
	public void execute() {
		wrappedRequest.execute();
	}

	@Override
	public DeleteEntityRequestWrapper getWrappedRequest() {
		return wrappedRequest;
	}

	@Override
	public boolean isChangeSet() {
		return false;
	}

}
