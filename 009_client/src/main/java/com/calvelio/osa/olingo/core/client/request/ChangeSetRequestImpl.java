package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.BatchableRequest;
import com.calvelio.osa.odata.commons.core.client.request.ChangeSetRequest;
import com.calvelio.osa.odata.commons.core.client.request.CreateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.DeleteEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetCountRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the requests of one change set. Olingo builds change sets only inside a batch, so the
 * requests are kept in order here and handed to the batch's change set when the
 * {@link BatchRequestImpl} runs.
 */
public class ChangeSetRequestImpl implements ChangeSetRequest {

	private final List<BatchableRequest> requests = new ArrayList<>();

	@Override
	public ChangeSetRequest addRequest(CreateEntityRequest req) {
		requests.add(req);
		return this;
	}

	@Override
	public ChangeSetRequest addRequest(UpdateEntityRequest req) {
		requests.add(req);
		return this;
	}

	@Override
	public ChangeSetRequest addRequest(DeleteEntityRequest req) {
		requests.add(req);
		return this;
	}

	@Override
	public ChangeSetRequest addRequest(OperationRequest req) {
		requests.add(req);
		return this;
	}

	@Override
	public ChangeSetRequest addRequest(GetCountRequest req) {
		requests.add(req);
		return this;
	}

	@Override
	public List<BatchableRequest> getWrappedRequest() {
		return requests;
	}

	@Override
	public boolean isChangeSet() {
		return true;
	}

}
