package com.calvelio.osa.odata.commons.core.client.request;

/**
 * ChangeSetRequest interface
 *
 */
public interface ChangeSetRequest extends BatchableRequest {

	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The {@link CreateEntityRequest} to be added in the changeSet
	 * @return the batch map with the added request
	 */
	public abstract ChangeSetRequest addRequest(CreateEntityRequest req);
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The {@link UpdateEntityRequest} to be added in the changeSet
	 * @return the batch map with the added request
	 */
	public abstract ChangeSetRequest addRequest(UpdateEntityRequest req);
	
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The {@link DeleteEntityRequest} to be added in the changeSet
	 * @return the batch map with the added request
	 */
	public abstract ChangeSetRequest addRequest(DeleteEntityRequest req);
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The {@link OperationRequest} to be added in the changeSet
	 * @return the batch map with the added request
	 */
	public abstract ChangeSetRequest addRequest(OperationRequest req);
	
	/**
	 * Adds a batchable request to the list.
	 * @param req - The {@link GetCountRequest} to be added in the changeSet
	 * @return the batch map with the added request
	 */
	public abstract ChangeSetRequest addRequest(GetCountRequest req);
}
