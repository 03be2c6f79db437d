package com.calvelio.osa.odata4j.core.client;

import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.client.request.BatchRequest;
import com.calvelio.osa.odata.commons.core.client.request.ChangeSetRequest;
import com.calvelio.osa.odata4j.core.client.request.ConsumerFunctionStreamCallRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.CreateEntityRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.DeleteEntityRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.FunctionRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.FunctionStreamRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.GetCountRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.GetEntitiesRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.GetEntityRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.GetStreamRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.SaveStreamRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.UpdateEntityRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.UpdateStreamRequestWrapper;

import java.io.InputStream;

import org.core4j.Enumerable;
import org.odata4j.core.EntitySetInfo;
import org.odata4j.core.OCountRequest;
import org.odata4j.core.OCreateRequest;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityDeleteRequest;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OEntityRequest;
import org.odata4j.core.OFunctionRequest;
import org.odata4j.core.OModifyRequest;
import org.odata4j.core.OObject;
import org.odata4j.core.OQueryRequest;
import org.odata4j.core.ORelatedEntitiesLink;
import org.odata4j.core.ORelatedEntityLink;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.internal.FeedCustomizationMapping;

/**
 * Interface wrapping odata4j.
 */
public interface Consumer {

	/**
	 * Gets the client.
	 *
	 * @return the client
	 */
	public AbstractClient getClient();

	/**
	 * Gets the metadata.
	 *
	 * @return the metadata
	 */
	public EdmDataServices getMetadata();

	/**
	 * Sets the format.
	 *
	 * @param format the new format
	 */
	public void setFormat(ODataFormat format);

	/**
	 * Gets the service root uri.
	 *
	 * @return the service root uri
	 */
	public String getServiceRootUri();

	/**
	 * Gets the entity sets.
	 *
	 * @return the entity sets
	 * @throws ODataProducerException 
	 */
	public Enumerable<EntitySetInfo> getEntitySets() throws ODataProducerException;

	/**
	 * Returns entities for a collection navigation property.
	 *
	 * @param link the link
	 * @return the entities
	 */
	public OQueryRequest<OEntity> getEntities(ORelatedEntitiesLink link);

	/**
	 * Returns a list of entities in an entitySet e.g. /Customers.
	 *
	 * @param entitySetName the entity set name
	 * @return the entities
	 */
	public OQueryRequest<OEntity> getEntities(String entitySetName, String type);

	/**
	 * Gets the entities.
	 *
	 * @param entityClass the entity class
	 * @param entitySetName the entity set name
	 * @param type the type
	 * @return the entities
	 */
	public <T> OQueryRequest<T> getEntities(Class<T> entityClass, String entitySetName, String type);

	/**
	 * Gets the entities request.
	 *
	 * @param link the link from which queries the information
	 * @return get entities request
	 */
	public <T> GetEntitiesRequestWrapper<T> getEntitiesRequest(ORelatedEntitiesLink link);

	/**
	 * Gets the entities request.
	 *
	 * @param entitySetName the entity set name
	 * @param type the entity type
	 * @return the entities request
	 */
	public <T> GetEntitiesRequestWrapper<T> getEntitiesRequest(String entitySetName, String type);

	/**
	 * Gets the entities request.
	 *
	 * @param entityClass the entity class
	 * @param entitySetName the entity set name
	 * @param type the entity type
	 * @return the entities request
	 */
	public <T> GetEntitiesRequestWrapper<T> getEntitiesRequest(Class<T> entityClass, String entitySetName, String type);

	/**
	 * Gets entity.
	 *
	 * @param link the link from which queries the information
	 * @return the entity
	 */
	public <T> GetEntityRequestWrapper<T> getEntity(ORelatedEntityLink link);

	/**
	 * Returns an entity e.g. /Customers('1').
	 *
	 * @param entitySetName the entity set name
	 * @param type the type
	 * @param id an identifier e.g. int, String, GUID
	 * @return the entity
	 */
	public <T> GetEntityRequestWrapper<T> getEntity(String entitySetName, String type, Object id);

	/**
	 * Gets the entity.
	 *
	 * @param entity to be retrieved
	 * @return the entity
	 */
	public <T> GetEntityRequestWrapper<T> getEntity(OEntity entity);

	/**
	 * Returns an entity e.g. /Customers(OEntityKey.create("1")).
	 *
	 * @param entitySetName the entity set name
	 * @param type the type
	 * @param id the entity key
	 * @return the entity
	 */
	public <T> GetEntityRequestWrapper<T> getEntity(String entitySetName, String type, OEntityKey id);

	/**
	 * Gets the entity.
	 *
	 * @param entityClass the entity class
	 * @param entitySetName the entity set name
	 * @param type the type
	 * @param id the id
	 * @return the entity
	 */
	public <T> GetEntityRequestWrapper<T> getEntity(Class<T> entityClass, String entitySetName, String type, Object id);

	/**
	 * Gets the entity.
	 *
	 * @param entityClass the entity class
	 * @param entitySetName the entity set name
	 * @param type the type
	 * @param id the id
	 * @return the entity
	 */
	public <T> GetEntityRequestWrapper<T> getEntity(Class<T> entityClass, String entitySetName, String type, OEntityKey id);

	/**
	 * Gets the links.
	 *
	 * @param sourceId the source id
	 * @param targetNavProp the target nav prop
	 * @return the links
	 */
	public OQueryRequest<OEntityId> getLinks(OEntityId sourceId, String targetNavProp);

	/**
	 * Creates the link.
	 *
	 * @param sourceId the source id
	 * @param targetNavProp the target nav prop
	 * @param targetId the target id
	 * @return the o entity request
	 */
	public OEntityRequest<Void> createLink(OEntityId sourceId, String targetNavProp, OEntityId targetId);

	/**
	 * Delete link.
	 *
	 * @param sourceId the source id
	 * @param targetNavProp the target nav prop
	 * @param targetKeyValue the target key value
	 * @return the o entity request
	 */
	public OEntityRequest<Void> deleteLink(OEntityId sourceId, String targetNavProp, Object... targetKeyValue);

	/**
	 * Update link.
	 *
	 * @param sourceId the source id
	 * @param targetId the target id
	 * @param sourceNavProp the source nav prop
	 * @param targetKeyValue the target key value
	 * @return the o entity request
	 */
	public OEntityRequest<Void> updateLink(OEntityId sourceId, OEntityId targetId, String sourceNavProp, Object... targetKeyValue);

	/**
	 * This method creates a build for an Entity create request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * create request.
	 * 
	 * @param entitySetName entity set
	 * @return a {@link OCreateRequest} builder of types entity
	 */
	public OCreateRequest<OEntity> createEntity(String entitySetName);

	/**
	 * Overload of the above to support feed customization mapping.
	 *
	 * @param entitySetName the entity set name
	 * @param mapping the mapping
	 * @return the o create request
	 */
	public OCreateRequest<OEntity> createEntity(String entitySetName, FeedCustomizationMapping mapping);

	/**
	 * Creates the entity request.
	 *
	 * @param <T> the generic type
	 * @param entitySetName the entity set name
	 * @return the post request
	 */
	public <T> CreateEntityRequestWrapper<T> createEntityRequest(String entitySetName);

	/**
	 * Creates the entity request.
	 *
	 * @param <T> the generic type
	 * @param entitySetName the entity set name
	 * @param mapping the mapping
	 * @return the post request
	 */
	public <T> CreateEntityRequestWrapper<T> createEntityRequest(String entitySetName, FeedCustomizationMapping mapping);

	/**
	 * This method creates a build for an Entity update request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * update request.
	 * 
	 * @param oEntity oEntity to be updated
	 * @return a {@link OModifyRequest} builder of types entity
	 */
	public OModifyRequest<OEntity> updateEntity(OEntity oEntity);

	/**
	 * This method creates a build for an Entity merge request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * merge request.
	 * 
	 * @param oEntity oEntity to be updated
	 * @return a {@link OModifyRequest} builder of types entity
	 */
	public OModifyRequest<OEntity> mergeEntity(OEntity oEntity);

	/**
	 * This method creates a build for an Entity merge request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * merge request.
	 * 
	 * @param entitySetName the entity set name
	 * @param id the id
	 * @return the o modify request<o entity>
	 */
	public OModifyRequest<OEntity> mergeEntity(String entitySetName, Object id);

	/**
	 * This method creates a build for an Entity merge request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * merge request.
	 * 
	 * @param entitySetName the entity set name
	 * @param id the id
	 * @return the o modify request<o entity>
	 */
	public OModifyRequest<OEntity> mergeEntity(String entitySetName, OEntityKey id);

	/**
	 * This method creates a build for an Entity merge request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * merge request.
	 * 
	 * @param entitySetName the entity set name
	 * @param id the id
	 * @param etag the etag
	 * @return the o modify request<o entity>
	 */
	public OModifyRequest<OEntity> mergeEntity(String entitySetName, OEntityKey id, String etag);

	/**
	 * This method creates a build for an Entity patch request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * patch request.
	 * 
	 * @param oEntity oEntity to be updated
	 * @return a {@link OModifyRequest} builder of types entity
	 */
	public OModifyRequest<OEntity> patchEntity(OEntity oEntity);

	/**
	 * Patch entity.
	 *
	 * @param entitySetName the entity set name
	 * @param object the object
	 * @return the o modify request
	 */
	public OModifyRequest<OEntity> patchEntity(String entitySetName, Object object);

	/**
	 * Patch entity.
	 *
	 * @param entitySetName the entity set name
	 * @param object the object
	 * @return the o modify request
	 */
	public OModifyRequest<OEntity> patchEntity(String entitySetName, OEntityKey object);
	
	/**
	 * Patch entity.
	 *
	 * @param entitySetName the entity set name
	 * @param object the object
	 * @param useEtag the use etag
	 * @return the o modify request
	 */
	public OModifyRequest<OEntity> patchEntity(String entitySetName, Object object, Boolean useEtag);

	/**
	 * Patch entity.
	 *
	 * @param entitySetName the entity set name
	 * @param mapping the mapping
	 * @param id the id
	 * @param useEtag the use etag
	 * @return the o modify request
	 */
	public OModifyRequest<OEntity> patchEntity(String entitySetName, FeedCustomizationMapping mapping, Object id, Boolean useEtag);
	
	/**
	 * Patch entity.
	 *
	 * @param entitySetName the entity set name
	 * @param mapping the mapping
	 * @param id the id
	 * @param etag the etag
	 * @param useEtag the use etag
	 * @return the o modify request
	 */
	public OModifyRequest<OEntity> patchEntity(String entitySetName, FeedCustomizationMapping mapping, OEntityKey id, String etag, Boolean useEtag);

	/**
	 * Patch entity.
	 *
	 * @param entitySetName the entity set name
	 * @param id the id
	 * @param useEtag the use etag
	 * @return the o modify request
	 */
	public OModifyRequest<OEntity> patchEntity(String entitySetName, OEntityKey id, Boolean useEtag);

	/**
	 * Patch entity.
	 *
	 * @param entitySetName the entity set name
	 * @param id the id
	 * @param etag the etag
	 * @param useEtag the use etag
	 * @return the o modify request
	 */
	public OModifyRequest<OEntity> patchEntity(String entitySetName, OEntityKey id, String etag, Boolean useEtag);

	/**
	 * This method creates a build for an Entity update request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * update request.
	 * 
	 * @param <T> the generic type
	 * @param oEntity oEntity to be updated
	 * @return a {@link UpdateEntityRequestWrapper} builder
	 */
	public <T> UpdateEntityRequestWrapper<T> updateEntityRequest(OEntity oEntity);

	/**
	 * This method creates a build for an Entity update request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * update request.
	 * 
	 * @param <T> the generic type
	 * @param entitySetName entity set
	 * @param objectId the object id
	 * @return a {@link UpdateEntityRequestWrapper} builder
	 */
	public <T> UpdateEntityRequestWrapper<T> updateEntityRequest(String entitySetName, Object objectId);

	/**
	 * Update entity request.
	 *
	 * @param <T> the generic type
	 * @param entitySetName the entity set name
	 * @param entityKey the entity key
	 * @return the update entity request wrapper
	 */
	public <T> UpdateEntityRequestWrapper<T> updateEntityRequest(String entitySetName, OEntityKey entityKey);

	/**
	 * This method creates a build for an Entity update request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * update request.
	 * 
	 * @param <T> the generic type
	 * @param entitySetName entity set
	 * @param id the id
	 * @param useEtag the use etag
	 * @return a {@link UpdateEntityRequestWrapper} builder
	 */
	public <T> UpdateEntityRequestWrapper<T> updateEntityRequest(String entitySetName, Object id, Boolean useEtag);

	/**
	 * This method creates a build for an Entity update request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * update request.
	 * 
	 * @param <T> the generic type
	 * @param entitySetName the entity set name
	 * @param mapping the mapping
	 * @param id the id
	 * @param useEtag the use etag
	 * @return a {@link UpdateEntityRequestWrapper} builder
	 */
	public <T> UpdateEntityRequestWrapper<T> updateEntityRequest(String entitySetName, FeedCustomizationMapping mapping, Object id, Boolean useEtag);

	/**
	 * Update entity request.
	 *
	 * @param <T> the generic type
	 * @param entitySetName the entity set name
	 * @param entityKey the entity key
	 * @param useEtag the use etag
	 * @return the update entity request wrapper
	 */
	public <T> UpdateEntityRequestWrapper<T> updateEntityRequest(String entitySetName, OEntityKey entityKey, Boolean useEtag);
	
	/**
	 * Update entity request.
	 *
	 * @param <T> the generic type
	 * @param entitySetName the entity set name
	 * @param entityKey the entity key
	 * @param etag the etag
	 * @param useEtag the use etag
	 * @return the update entity request wrapper
	 */
	public <T> UpdateEntityRequestWrapper<T> updateEntityRequest(String entitySetName, OEntityKey entityKey, String etag, Boolean useEtag);

	/**
	 * This method creates a build for an Entity update request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * update request.
	 * 
	 * @param <T> the generic type
	 * @param entitySetName the entity set name
	 * @param mapping the mapping
	 * @param id the id
	 * @param etag the etag
	 * @param useEtag the use etag
	 * @return a {@link UpdateEntityRequestWrapper} builder
	 */
	public <T> UpdateEntityRequestWrapper<T> updateEntityRequest(String entitySetName,
			FeedCustomizationMapping mapping, OEntityKey id, String etag, Boolean useEtag);

	/**
	 * This method creates a build for an Entity update request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * update request.
	 * 
	 * @param <T> the generic type
	 * @param entitySetName the entity set name
	 * @param mapping the mapping
	 * @param id the id
	 * @param useEtag the use etag
	 * @param entity the entity
	 * @return a {@link UpdateEntityRequestWrapper} builder
	 */
	public <T> UpdateEntityRequestWrapper<T> updateEntityRequest(String entitySetName,
			FeedCustomizationMapping mapping, Object id, Boolean useEtag, OEntity entity);

	/**
	 * This method creates a build for an Entity delete request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * delete request.
	 * 
	 * @param oEntity the o entity
	 * @return a {@link OEntityDeleteRequest}
	 */
	public OEntityDeleteRequest deleteEntity(OEntity oEntity);

	/**
	 * Delete entity.
	 *
	 * @param entitySetName the entity set name
	 * @param object the object
	 * @return the o entity delete request
	 */
	public OEntityDeleteRequest deleteEntity(String entitySetName, Object object);

	/**
	 * Delete entity.
	 *
	 * @param entitySetName the entity set name
	 * @param mapping the mapping
	 * @param object the object
	 * @return the o entity delete request
	 */
	public OEntityDeleteRequest deleteEntity(String entitySetName, FeedCustomizationMapping mapping, Object object);

	/**
	 * Delete entity.
	 *
	 * @param entitySetName the entity set name
	 * @param entityKey the entity key
	 * @return the o entity delete request
	 */
	public OEntityDeleteRequest deleteEntity(String entitySetName, OEntityKey entityKey);

	/**
	 * Delete entity request.
	 *
	 * @param oEntity the o entity
	 * @return the delete entity request wrapper
	 */
	public DeleteEntityRequestWrapper deleteEntityRequest(OEntity oEntity);

	/**
	 * Delete entity request.
	 *
	 * @param entitySetName the entity set name
	 * @param object the object
	 * @return the delete entity request wrapper
	 */
	public DeleteEntityRequestWrapper deleteEntityRequest(String entitySetName, Object object);

	/**
	 * Delete entity request.
	 *
	 * @param entitySetName the entity set name
	 * @param mapping the mapping
	 * @param object the object
	 * @return the delete entity request wrapper
	 */
	public DeleteEntityRequestWrapper deleteEntityRequest(String entitySetName, FeedCustomizationMapping mapping, Object object);

	/**
	 * Delete entity request.
	 *
	 * @param entitySetName the entity set name
	 * @param entityKey the entity key
	 * @return the delete entity request wrapper
	 */
	public DeleteEntityRequestWrapper deleteEntityRequest(String entitySetName, OEntityKey entityKey);

	/**
	 * Overload of function without a type.
	 * Returns an object e.g. /Customers/GetOldest(). 
	 *
	 * @param functionName the function name
	 * @return the function
	 */
	public OFunctionRequest<OObject> callFunction(String functionName);

	/**
	 * Returns an object e.g. /Customers/GetOldest().
	 *
	 * @param functionName the function name
	 * @param type the type
	 * @return the function
	 */
	public OFunctionRequest<OObject> callFunction(String functionName, String type);

	/**
	 * Call stream function.
	 *
	 * @param functionName the function name
	 * @return the consumer function stream call request wrapper
	 */
	public ConsumerFunctionStreamCallRequestWrapper callStreamFunction(String functionName);
	
	/**
	 * Call stream function.
	 *
	 * @param functionName the function name
	 * @param type the type
	 * @return the consumer function stream call request wrapper
	 */
	public ConsumerFunctionStreamCallRequestWrapper callStreamFunction(String functionName, String type);

	/**
	 * This method creates a build for a function request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * function request.
	 * 
	 * @param functionName the function name
	 * @return the function request wrapper
	 */
	public FunctionRequestWrapper functionRequest(String functionName);

	/**
	 * This method creates a build for a function request.
	 * At the end of chaining method calls in the builder, use the execute() to perform a
	 * function request.
	 * 
	 * @param functionName the function name
	 * @param type the type
	 * @return the function request wrapper
	 */
	public FunctionRequestWrapper functionRequest(String functionName, String type);

	/**
	 * Function stream request.
	 *
	 * @param functionName the function name
	 * @return the function stream request wrapper
	 */
	public FunctionStreamRequestWrapper functionStreamRequest(String functionName);

	/**
	 * Function stream request.
	 *
	 * @param functionName the function name
	 * @param type the type
	 * @return the function stream request wrapper
	 */
	public FunctionStreamRequestWrapper functionStreamRequest(String functionName, String type);

	/**
	 * Gets the entities count.
	 *
	 * @param entitySetName the entity set name
	 * @return the entities count
	 */
	public OCountRequest getEntitiesCount(String entitySetName);

	/**
	 * Gets the count request.
	 *
	 * @param entitySetName the entity set name
	 * @return the count request
	 */
	public GetCountRequestWrapper getCountRequest(String entitySetName);
	
	/**
	 * Save entity as stream.
	 *
	 * @param entitySetName the entity set name
	 * @param mapping the mapping
	 * @param key the key
	 * @param inputStream the input stream
	 * @return the save stream request wrapper
	 */
	public SaveStreamRequestWrapper<OEntity> saveEntityAsStream(String entitySetName, FeedCustomizationMapping mapping, Object key, InputStream inputStream);

	/**
	 * Update stream.
	 *
	 * @param entitySetName the entity set name
	 * @param mapping the mapping
	 * @param key the key
	 * @param inputStream the input stream
	 * @return the update stream request wrapper
	 */
	public UpdateStreamRequestWrapper<OEntity> updateStream(String entitySetName, FeedCustomizationMapping mapping, Object key, InputStream inputStream);

	/**
	 * Batch request.
	 *
	 * @return the batch request
	 */
	public BatchRequest batchRequest();

	/**
	 * Change set request.
	 *
	 * @return the change set request
	 */
	public ChangeSetRequest changeSetRequest();
	
	/**
	 * This Method Gets a stream from a media stream oentity
	 *
	 * @param entity the entity
	 * @return the stream request
	 */
	public <T> GetStreamRequestWrapper<T> getStreamRequest(OEntity entity);

	/**
	 * This Method Gets a stream from a media stream oentity
	 *
	 * @param <T> the generic type
	 * @param entitySetName the entity set name
	 * @param key the key
	 * @return the stream request
	 */
	public <T> GetStreamRequestWrapper<T> getStreamRequest(String entitySetName, Object key);
}
