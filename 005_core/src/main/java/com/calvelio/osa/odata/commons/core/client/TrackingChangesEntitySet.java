package com.calvelio.osa.odata.commons.core.client;

import com.calvelio.osa.odata.commons.core.TrackingChangesCollection;

/**
 * TrackingChangesEntitySet is an EntitySet for OData feed which supports TrackingChangesEntitySet
 * 
 *
 * @param <T> Entity Class which represents the ModelEntity.
 */
public interface TrackingChangesEntitySet<T> extends UpdatableEntitySet<T> {
	
	/**
	 * Tracks changes of the entities
	 * 
	 * @return A collection of entities
	 */
	
	TrackingChangesCollection<T> getEntitiesTrackingChanges(String deltaToken);
	
	/**
	 * Tracks changes of the entities
	 * 
	 * @param builder Adds more parameters as filter or select.
	 * @return A collection of entities
	 */
	TrackingChangesCollection<T> getEntitiesTrackingChanges(String deltaToken, QueryBuilder builder);
	
	/**
	 * Gets the number of entities in a collection. Not all OData providers
	 * support the count request.
	 * 
	 * @return
	 */
	Integer getCountTrackingChanges(String deltaToken);
	
	/**
	 * Gets the number of entities in a collection using filter parameters.
	 * Not all OData providers support the count request.
	 * 
	 * @param builder
	 *            Defines the filter statement.
	 * @return
	 */
	public Integer getCountTrackingChanges(String deltaToken, QueryBuilder builder);
}
