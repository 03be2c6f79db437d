package com.calvelio.osa.odata.commons.core.client.request;

import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.client.response.BatchResponse;

import java.util.List;

/**
 * BactchRequest class
 *
 */
public interface BatchRequest extends BatchableRequest {

	/**
	 * Adds a batchable request to the list.
	 * @param req - The generic {@link CalvelioBaseBatchableRequest} to be added in the batch
	 * @return the batch map with the added request
	 */
	public abstract BatchRequest addRequest(CreateEntityRequest req);
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The generic {@link CalvelioBaseBatchableRequest} to be added in the batch
	 * @return the batch map with the added request
	 */
	public abstract BatchRequest addRequest(UpdateEntityRequest req);
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The generic {@link CalvelioBaseBatchableRequest} to be added in the batch
	 * @return the batch map with the added request
	 */
	public abstract BatchRequest addRequest(DeleteEntityRequest req);
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The generic {@link CalvelioBaseBatchableRequest} to be added in the batch
	 * @return the batch map with the added request
	 */
	public abstract BatchRequest addRequest(GetEntityRequest<? extends AbstractEntity> req);
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The generic {@link CalvelioBaseBatchableRequest} to be added in the batch
	 * @return the batch map with the added request
	 */
	public abstract BatchRequest addRequest(GetEntitiesRequest<? extends AbstractEntity> req);
	
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The generic {@link CalvelioBaseBatchableRequest} to be added in the batch
	 * @return the batch map with the added request
	 */
	public abstract BatchRequest addRequest(OperationRequest req);
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The generic {@link CalvelioBaseBatchableRequest} to be added in the batch
	 * @return the batch map with the added request
	 */
	public abstract BatchRequest addRequest(OperationMediaRequest<MediaStreamWrapper> req);
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The generic {@link CalvelioBaseBatchableRequest} to be added in the batch
	 * @return the batch map with the added request
	 */
	public abstract BatchRequest addRequest(GetCountRequest req);
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The generic {@link CalvelioBaseBatchableRequest} to be added in the batch
	 * @return the batch map
	 */
	public abstract BatchRequest addRequest(ChangeSetRequest req);
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The generic {@link CalvelioBaseBatchableRequest} to be added in the batch
	 * @return the batch map
	 */
	public abstract BatchRequest addRequest(GetStreamRequest<?> req);
	
	/**
	 * Executes all added requests as a batch call and returns the list of {@link CalvelioBaseBatchResponse} objects with the details
	 * of the response for each request that was executed
	 * @return a list with the {@link CalvelioBaseBatchResponse} objects
	 */
	public abstract List<BatchResponse> execute() throws Exception;
	
	/**
	 * Executes all added requests as a batch call and returns the list of {@link CalvelioBaseBatchResponse} objects with the details
	 * of the response for each request that was executed
	 * @return a list with the {@link CalvelioBaseBatchResponse} objects
	 */
	public abstract List<BatchResponse> execute(ODataFormat format) throws Exception;
}
