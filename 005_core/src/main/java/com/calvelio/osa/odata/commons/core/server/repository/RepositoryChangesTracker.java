package com.calvelio.osa.odata.commons.core.server.repository;

import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.TrackingChangesCollection;

/**
 * OData changes tracking details the individual changes that have occurred within a partially ordered set of entities
 * relative to a previous state of the set. When a client first acquires a tracking set it may get a tracking changes
 * token which it then subsequently can use to request its changes relative to that previous state.
 */
public interface RepositoryChangesTracker<T extends AbstractEntity> {

    /**
     * Log the repository result for further changes tracking.
     * @param tEntities Set of entities previously consumed by the client.
     * @return Changes tracking token.
     */
    String trackRepositoryResult(EntityCollection<T> tEntities);

    /**
     * Returns the changes applied after the last changes tracking token usage.
     * @param tEntities Current set of requested entities.
     * @param changesTrackingToken Changes tracking token provided by the last "request with changes tracking"
     * @return Changes to the last result of the query filtered to match the input query.
     */
    TrackingChangesCollection<ODataType> getTrackingChanges(EntityCollection<T> tEntities, String changesTrackingToken);
    
}
