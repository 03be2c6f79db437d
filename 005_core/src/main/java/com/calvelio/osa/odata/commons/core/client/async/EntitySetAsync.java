package com.calvelio.osa.odata.commons.core.client.async;

import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.client.QueryBuilder;

/**
 * Asynchronous interface for EntitySet for OData feed (using the mimesis .NET concept
 * of async operations)
 * 
 * 
 * @param <T>
 *            Entity Class which represents the ModelEntity.
 */
public interface EntitySetAsync<T> {

	/**
	 * Gets the full collection of entities as an asynchronous operation.
	 * 
	 * @return The generic that represents the feed collection.
	 */
	public AsyncResponse<EntityCollection<T>> getEntities();

	/**
	 * Gets the entity collection limited by filter statements defines by the
	 * QueryBuilder as an asynchronous operation.
	 * 
	 * @param queryParams
	 *            Defines the filter statement.
	 * @return
	 */
	public AsyncResponse<EntityCollection<T>> getEntities(QueryBuilder queryParams);

	/**
	 * Gets a single entity by id as an asynchronous operation.
	 * 
	 * @param id
	 *            Primary key of the entity.
	 * @return The unique Entity on type <T>
	 */
	public AsyncResponse<T> getEntity(String id);

	/**
	 * Gets a single entity by filter criteria based on the QueryBuilder
	 * instance as an asynchronous operation.
	 * 
	 * @param id
	 *            Primary key of the entity.
	 * @param queryParams
	 *            Defined by the QueryBuilder instance.
	 * @return The unique Entity on type <T>
	 */
	public AsyncResponse<T> getEntity(String id, QueryBuilder queryParams);

	/**
	 * Returns the name of the entity set.
	 * 
	 * @return Returns a string that representas the name of the feed colleciton
	 *         within OData.
	 */
	public String getName();

	/**
	 * Gets the number of entities in a collection as an asynchronous operation.
	 * Not all OData providers support the count request.
	 *
	 * 
	 * @return
	 */
	public AsyncResponse<Integer> getCount(QueryBuilder query);
	
	
	/**
	 * Gets the number of entities in a collection as an asynchronous operation.
	 * Not all OData providers support the count request.
	 *
	 * 
	 * @return
	 */
	public AsyncResponse<Integer> getCount();

}
