package com.calvelio.osa.odata.commons.core.client;

import com.calvelio.osa.odata.commons.core.MediaStreamContext;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.client.request.CreateStreamRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetStreamRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateStreamRequest;

import java.io.InputStream;

/**
 * Represents a EntitySet which contains MediaEntities like: images, PDFs, TIFFs, etc.
 * 
 *
 * @param <T> Entity Class which represents the ModelEntity.
 */
public interface ResourceSet<T> extends UpdatableEntitySet<T> {

	/**
	 * Saves the media entity.
	 * 
	 * @param entity Entity which is going to be saved.
	 * @param content Media content which is going to be saved, for example: JPEG, PNG, TIFF.
	 * @return Media entity with media metadata.
	 * @deprecated deprecated in favour of {@link this#createStreamRequest(AbstractEntity, InputStream)} 
	 * and {@link this#createStreamRequest(AbstractEntity, InputStream, QueryBuilder) }
	 */
	@Deprecated
	MediaStreamContext saveEntityAsStream(T entity, InputStream content);
	
	/**
	 * Saves the media entity.
	 * 
	 * @param entity Entity which is going to be saved.
	 * @param content Media content which is going to be saved, for example: JPEG, PNG, TIFF.
	 * @param builder Adds more parameters as headers.
	 * @return Media entity with media metadata.
	 */
	MediaStreamContext saveEntityAsStream(T entity, InputStream content, QueryBuilder builder);
	
	/**
	 * Updates a media entity according to identifier.
	 * 
	 * @param id Identifier of the entity.
	 * @param content Media content which is going to be saved, for example: JPEG, PNG, TIFF.
	 * @return Media entity with media metadata, if can be returned.
	 * @deprecated deprecated in favour of {@link this#updateStreamRequest(String, InputStream)} 
	 * and {@link this#updateStreamRequest(String, InputStream, QueryBuilder) }
	 */
	@Deprecated
	MediaStreamContext updateStream(String id, InputStream content);
	
	/**
	 * Updates a media entity according to identifier.
	 * 
	 * @param id Identifier of the entity.
	 * @param content Media content which is going to be saved, for example: JPEG, PNG, TIFF.
	 * @param builder Adds more parameters as headers.
	 * @return Media entity with media metadata, if can be returned.
	 */
	MediaStreamContext updateStream(String id, InputStream content, QueryBuilder builder);
	
	/**
	 * Get the media content of a media entity.
	 * 
	 * @param id Identifier of the entity.
	 * @return The media content as stream for example: JPEG, PNG, TIFF.
	 * @deprecated deprecated in favour of {@link this#getStreamRequest(String)}
	 * and {@link this#getStreamRequest(String, QueryBuilder) }
	 */
	@Deprecated
	InputStream getEntityAsStream(String id);
	
	/**
	 * Get the media content of a media entity.
	 * 
	 * @param id Identifier of the entity.
	 * @param builder Adds more parameters as headers.
	 * @return The media content as stream for example: JPEG, PNG, TIFF.
	 * @deprecated deprecated in favour of {@link this#getStreamRequest(String)}
	 * and {@link this#getStreamRequest(String, QueryBuilder) }
	 */
	@Deprecated
	InputStream getEntityAsStream(String id, QueryBuilder builder);
	
	/**
	 * Get the media content of a media entity.
	 * 
	 * @param id
	 * @return The media content as stream for example: JPEG, PNG, TIFF.
	 */
	MediaStreamWrapper getStream(String id);
	
	/**
	 * Get the media content of a media entity.
	 * 
	 * @param id Identifier of the entity.
	 * @param builder Adds more parameters as headers.
	 * @return The media content as stream for example: JPEG, PNG, TIFF.
	 */
	MediaStreamWrapper getStream(String id, QueryBuilder builder);
	
	/**
	 * Deletes the media content of an entity.
	 * @param id
	 */
	void deleteStream(String id);
	
	/**
	 * Deletes the media content of an entity.
	 * @param builder Adds more parameters as headers.
	 * 
	 * @param id Identifier of the entity.
	 */
	void deleteStream(String id, QueryBuilder builder);
	
	/**
	 * Constructor for the get stream Request
	 *
	 */
	GetStreamRequest<T> getStreamRequest(String id);
	
	/**
	 * Constructor for the get stream Request
	 */
	GetStreamRequest<T> getStreamRequest(String id, QueryBuilder builder);
	
	/**
	 * Constructor for the create stream Request
	 */
	CreateStreamRequest<T> createStreamRequest(T entity, InputStream content);
	
	/**
	 * Constructor for the create stream Request
	 */
	CreateStreamRequest<T> createStreamRequest(T entity, InputStream content, QueryBuilder builder);
	
	/**
	 * Constructor for the update stream Request
	 */
	UpdateStreamRequest<T> updateStreamRequest(String id, InputStream content);
	
	/**
	 * Constructor for the update stream Request
	 */
	UpdateStreamRequest<T> updateStreamRequest(String id, InputStream content, QueryBuilder builder);
}
