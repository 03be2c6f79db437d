/*
 * Extends the read and remove contract with save, patch by delta, and update by string id
 * returning the entity.
 */
package com.calvelio.osa.odata.commons.core.server.repository;

import com.calvelio.osa.odata.commons.core.Delta;

public interface UpdatableRepository<T, K> extends Repository<T, K> {

    void save(T t);

    @Override
    void remove(K id);

    void patch(K id, Delta delta);

    T update(String id, Delta set);

}
