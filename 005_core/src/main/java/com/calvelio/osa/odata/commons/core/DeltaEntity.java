package com.calvelio.osa.odata.commons.core;

/**
 * It is marker interface for entities that are not regular items created only in the delta.
 *
 * <p>This is the case when an item is deleted or added as new,
 */
public interface DeltaEntity {

}
