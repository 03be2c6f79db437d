package com.calvelio.osa.odata.commons.core;

/**
 * Carries changed values of one entity class for copying.
 */
public interface Delta {

	/**
	 * Get delta entity class.
	 * @return delta entity class.
	 */
	Class<?> getEntityClass();

	/**
	 * Copy changed values to new entity.
	 *  @param entity the entity for applying delta.
	 */
	void copyChangedValuesTo(final AbstractEntity entity);
}
