package com.calvelio.osa.odata.commons.core.client.async;

import com.calvelio.osa.odata.commons.core.client.UpdateMethod;

/**
 * Asynchronous interface for UpdatableEntitySet for OData feed which supports
 * CRUD operations (using the mimesis .NET concept of async operations)
 * 
 * 
 * @param <T>
 *            Entity Class which represents the ModelEntity.
 */
public interface UpdatableEntitySetAsync<T> extends EntitySetAsync<T> {

	/**
	 * Unlike the void add of UpdatableEntitySet, this hands back the entity.
	 */
	public AsyncResponse<T> add(T entity);

	public AsyncResponse<T> create(T entity);

	/**
	 * Delete and update report their outcome only as a Boolean.
	 */
	public AsyncResponse<Boolean> delete(String id);

	public AsyncResponse<Boolean> update(T entity);
	public AsyncResponse<Boolean> update(T entity, UpdateMethod updateMethod);
}
