/*
 * Declares the read operations on a named set of entities of type T: fetching a collection,
 * fetching one entity by id and counting. Each operation comes as a direct call or as a request
 * object (GetEntitiesRequest, GetEntityRequest or GetCountRequest). The overloads add an optional
 * subtype Class<U> to narrow the result type and an optional QueryBuilder.
 */
package com.calvelio.osa.odata.commons.core.client;

import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.client.request.GetCountRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntitiesRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntityRequest;

public interface EntitySet<T> {

    public EntityCollection<T> getEntities();

    public <U extends T> EntityCollection<U> getEntities(Class<U> clazz);

    public EntityCollection<T> getEntities(QueryBuilder query);

    public <U extends T> EntityCollection<U> getEntities(Class<U> clazz, QueryBuilder query);

    public GetEntitiesRequest<T> getEntitiesRequest();

    public <U extends T> GetEntitiesRequest<U> getEntitiesRequest(Class<U> clazz);

    public GetEntitiesRequest<T> getEntitiesRequest(QueryBuilder query);

    public <U extends T> GetEntitiesRequest<U> getEntitiesRequest(Class<U> clazz, QueryBuilder query);

    /**
     * The id is a String, and the Class<U> overloads return U, a subtype of T, instead of T.
     */
    public T getEntity(String id);

    public <U extends T> U getEntity(Class<U> clazz, String id);

    public T getEntity(String id, QueryBuilder query);

    public <U extends T> U getEntity(Class<U> clazz, String id, QueryBuilder query);

    public GetEntityRequest<T> getEntityRequest(String id);

    public <U extends T> GetEntityRequest<U> getEntityRequest(Class<U> clazz, String id);

    public GetEntityRequest<T> getEntityRequest(String id, QueryBuilder query);

    public <U extends T> GetEntityRequest<U> getEntityRequest(Class<U> clazz, String id, QueryBuilder query);

    public String getName();

    /**
     * Counts return a boxed Integer, and their request form is a non-generic GetCountRequest,
     * since the count type does not depend on U.
     */
    Integer getCount(final QueryBuilder query);

    <U extends T> Integer getCount(final Class<U> clazz, final QueryBuilder query);

    Integer getCount();

    <U extends T> Integer getCount(final Class<U> clazz);

    GetCountRequest getCountRequest(final QueryBuilder query);

    <U extends T> GetCountRequest getCountRequest(final Class<U> clazz, final QueryBuilder query);

    GetCountRequest getCountRequest();

    <U extends T> GetCountRequest getCountRequest(final Class<U> clazz);

    /**
     * Gives the runtime Class<T> of the set's entities.
     */
    Class<T> getEntityClass();

}
