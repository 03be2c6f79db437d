package com.calvelio.osa.odata.commons.core.client.async;

import com.calvelio.osa.odata.commons.core.client.QueryBuilder;

import java.io.InputStream;

/**
 * Represents an ResourceSet for OData feed, which operates with media data
 * (BLOBs). The abstraction suports asynchronous operations (using the mimesis
 * .NET concept)
 * 
 * 
 * @param <T>
 *            Entity Class which represents the ModelEntity.
 */
public interface ResourceSetAsync<T> extends UpdatableEntitySetAsync<T> {

	/**
	 * Here saving yields a Boolean, not the MediaStreamContext returned by
	 * ResourceSet.saveEntityAsStream.
	 */
	public AsyncResponse<Boolean> saveEntityAsStream(T entity, InputStream content);

	public AsyncResponse<Boolean> saveEntityAsStream(T entity, InputStream content,
			QueryBuilder queryParams);

	/**
	 * Delivers the media content as an InputStream once the asynchronous call completes.
	 */
	public AsyncResponse<InputStream> getEntityAsStream(String id);

	public AsyncResponse<InputStream> getEntityAsStream(String id,
			QueryBuilder queryParams);

}
