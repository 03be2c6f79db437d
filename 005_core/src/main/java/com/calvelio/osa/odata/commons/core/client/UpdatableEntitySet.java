package com.calvelio.osa.odata.commons.core.client;

import com.calvelio.osa.odata.commons.core.client.request.CreateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.DeleteEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;

/**
 * UpdatableEntitySet is an EntitySet for OData feed which supports CRUD operations
 * 
 * 
 * @param <T>
 *            Entity Class which represents the ModelEntity.
 */
public interface UpdatableEntitySet<T>  extends EntitySet<T> {

	/**
	 * Add a modelEntity to the feed
	 * 
	 * @param entity
	 *            modelEntity which is going to be added.
	 */
	public void add(T entity);

	/**
	 * Create a modelEntity to the feed
	 * 
	 * @param entity
	 *            modelEntity which is going to be added.
	 */
	public T create(T entity);

	/**
	 * Instances an entity from an EntityContainer, then creates an entity on
	 * the server, and creates the same entity type by reading from the
	 * ClientEntity. Contrast this to the non EntityContainer equivalent.
	 * 
	 * @param entity
	 *            modelEntity which is going to be added.
	 */
	public T create(EntityContainer entity);

	/**
	 * Delete a modelEntity of the feed
	 * 
	 * @param id
	 *            Identifier of the modelEntity which is going to be deleted.
	 */
	public void delete(String id);
	
	/**
	 * Delete a modelEntity of the feed
	 * 
	 * @param id
	 *            Identifier of the modelEntity which is going to be deleted.
	 */
	
	public <U extends T> void delete(Class<U> baseClass, String id);

	/**
	 * Updating an  modelEntity of the feed (not return a new modelEntity simply updates the received one)
	 * @param entity
	 * 
	 * note It is possible to update this way also nested properties holder, may handle it in query builder or odata accessor
	 */
	public void update(T entity);
	
	/**
	 * Updating an  modelEntity of the feed (not return a new modelEntity simply updates the received one)
	 * @param entity
	 * 
	 * note It is possible to update this way also nested properties holder, may handle it in query builder or odata accessor
	 */
	public void update(T entity, UpdateMethod updateMethod);
	
	/**
	 * Updating an  modelEntity of the feed (return updated modelEntity by construct a new EntityType)
	 * @param entity
	 * 
	 */
	public T merge(T entity);

	/**
	 * Merge, perform a full or partial merge operation. (basically, if the object already exists, add "SaveChanges(SaveChangesOptions.PatchOnUpdate)"
	 * @param entity
	 * 
	 */
	public T merge(T entity, UpdateMethod updateMethod);
	
	
	// ======================================================================
	// BATCH REQUESTS
	// ======================================================================
	CreateEntityRequest createEntityRequest(T entity);
	/**
	 * Delete by id alone. The overload below also takes a subtype of T as its base class, just as
	 * delete(Class, String) does.
	 */
	DeleteEntityRequest deleteEntityRequest(String id);
	<U extends T> DeleteEntityRequest deleteEntityRequest(Class<U> baseClass, String id);
	/**
	 * These requests are what BatchRequest and ChangeSetRequest accept through addRequest, so
	 * several changes can go out in one batch. Without an UpdateMethod the update method is left
	 * to the implementation. The overload below picks PUT or PATCH.
	 */
	UpdateEntityRequest updateEntityRequest(T entity);
	UpdateEntityRequest updateEntityRequest(T entity, UpdateMethod updateMethod);
	/**
	 * EntityContainer variants mirror create(EntityContainer). They let container-based entities
	 * join a batch or change set in the same way as typed ones.
	 */
	CreateEntityRequest createEntityRequest(EntityContainer entity);
	UpdateEntityRequest updateEntityRequest(EntityContainer entity);
	UpdateEntityRequest updateEntityRequest(EntityContainer entity, UpdateMethod updateMethod);
	
}
