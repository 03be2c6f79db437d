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

import org.apache.olingo.client.api.communication.request.ODataRequest;
import org.apache.olingo.commons.api.http.HttpMethod;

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
		refuseGet(req);
		requests.add(req);
		return this;
	}

	@Override
	public ChangeSetRequest addRequest(GetCountRequest req) {
		refuseGet(req);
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

	/**
	 * A change set takes no GET request (a count or a function call). Olingo would refuse one only
	 * while the batch is built, failing the whole batch, so it is refused here when it is added.
	 */
	private static void refuseGet(BatchableRequest req) {
		if (((ODataRequest) req.getWrappedRequest()).getMethod() == HttpMethod.GET) {
			throw new IllegalArgumentException("A GET request cannot be part of a change set");
		}
	}

}
