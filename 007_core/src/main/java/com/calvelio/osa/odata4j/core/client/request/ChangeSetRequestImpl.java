/*
 * Adapts the library-neutral ChangeSetRequest interface onto a ChangeSetRequestWrapper, so
 * requests built through the commons API can be placed in an odata4j change set. Each addRequest
 * casts the given request to its odata4j implementation, appends that object's wrapped request to
 * the change set, and returns this for chaining.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.ChangeSetRequest;
import com.calvelio.osa.odata.commons.core.client.request.CreateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.DeleteEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetCountRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;

public class ChangeSetRequestImpl implements ChangeSetRequest {
	
	private ChangeSetRequestWrapper wrappedRequest;
	
	public ChangeSetRequestImpl(ChangeSetRequestWrapper wrappedRequest) {
		super();
		this.wrappedRequest = wrappedRequest;
	}
	
	/**
	 * Because of the cast, only a CreateEntityRequestImpl is accepted here. Any other
	 * implementation throws ClassCastException, and the same holds for each overload below with
	 * its own Impl type.
	 */
	@Override
	public ChangeSetRequest addRequest(CreateEntityRequest request) {
		wrappedRequest.addRequest(((CreateEntityRequestImpl) request)
				.getWrappedRequest());
		return this;
	}
	
	@Override
	public ChangeSetRequest addRequest(UpdateEntityRequest request) {
		wrappedRequest.addRequest(((UpdateEntityRequestImpl) request)
				.getWrappedRequest());
		return this;
	}
	
	@Override
	public ChangeSetRequest addRequest(DeleteEntityRequest request) {
		wrappedRequest.addRequest(((DeleteEntityRequestImpl) request)
				.getWrappedRequest());
		return this;
	}

	@Override
	public ChangeSetRequest addRequest(OperationRequest request) {
		wrappedRequest.addRequest(((OperationRequestImpl) request)
				.getWrappedRequest());
		return this;
	}

	@Override
	public ChangeSetRequest addRequest(GetCountRequest request) {
		wrappedRequest.addRequest(((GetCountRequestImpl) request).getWrappedRequest());
		return this;
	}
	
	@Override
	public ChangeSetRequestWrapper getWrappedRequest() {
		return wrappedRequest;
	}

	/**
	 * Always true, which marks this object as a change set to callers that check the flag.
	 */
	@Override
	public boolean isChangeSet() {
		return true;
	}

}
