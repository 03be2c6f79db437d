/*
 * Answers queries relative to a changes tracking token. It returns the changed entities for a
 * query and their count for a filter. It also issues a new token for a filter, to be used in later
 * requests.
 */
package com.calvelio.osa.odata.commons.core.server.repository;

import com.calvelio.osa.odata.commons.core.TrackingChangesCollection;
import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.server.QueryHolder;

/**
 * Allow to delegate the repository changes tracking.
 * 
 */
public interface TrackingChangesRepository<T> {
    
    TrackingChangesCollection<T> getAllTrackingChanges(QueryHolder query, String changesTrackingToken);

    long getCountTrackingChanges(CommonExpression filter, String changesTrackingToken);

    String getTrackingChangesToken(CommonExpression filter);
    
}
