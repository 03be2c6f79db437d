package com.calvelio.osa.odata.commons.core.server.repository;

import com.calvelio.osa.odata.commons.core.AbstractEntity;

/**
 * Allow to get the entity repository changes tracker.
 * 
 */
public interface ChangesTrackerRepository<T extends AbstractEntity> {
    
    /**
     * Tracker that issues tokens and reports changes for this repository's entities.
     */
    RepositoryChangesTracker<T> getRepositoryChangesTracker();
    
}
