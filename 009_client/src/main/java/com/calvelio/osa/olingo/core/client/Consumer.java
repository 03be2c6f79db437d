/*
 * Contract for the object that issues OData requests against one service. It exposes the
 * underlying client, the service root, a URI builder and the Edm, and it holds a header map. It
 * also acts as a factory that returns a dedicated request object for each kind of call: entity
 * create, read, update and delete, entity sets, counts, operations, media streams, entity
 * references, batches and change sets. Callers obtain it from ConsumerFactory.
 */
package com.calvelio.osa.olingo.core.client;

import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.client.EntityContainer;
import com.calvelio.osa.odata.commons.core.client.request.AddReferenceRequest;
import com.calvelio.osa.odata.commons.core.client.request.BatchRequest;
import com.calvelio.osa.odata.commons.core.client.request.ChangeSetRequest;
import com.calvelio.osa.odata.commons.core.client.request.CreateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.CreateStreamRequest;
import com.calvelio.osa.odata.commons.core.client.request.DeleteEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.DeleteReferenceRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetCountRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntitiesRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetReferenceRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetReferencesRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetStreamRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationMediaRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateReferenceRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateStreamRequest;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import org.apache.olingo.client.api.communication.request.cud.UpdateType;
import org.apache.olingo.client.api.data.ResWrap;
import org.apache.olingo.client.api.domain.ClientInvokeResult;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.commons.api.edm.Edm;

/**
 * Interface for {@link Consumer} which execute client requests.
 */
public interface Consumer {

    /**
     * AbstractSet.handleException uses this client's reader, format and response type name to
     * rebuild faults from error details.
     */
    AbstractClient getClient();

    String getServiceRootUri();

    URIBuilder getURIBuilder();

    /**
     * Olingo entity data model of the service, the metadata that describes its types and sets.
     */
    Edm getEdm();

    /**
     * Paired with getHeaders; ConsumerFactory can also return a consumer for a given header map.
     */
    void setHeaders(Map<String, String> headers);

    Map<String, String> getHeaders();

    /**
     * Batch and change set requests group several operations; in OData, a change set is the atomic
     * unit inside a batch.
     */
    BatchRequest batchRequest();

    ChangeSetRequest changeSetRequest();

    <T extends ODataType> CreateEntityRequest createEntityRequest(URI entitySetURI, URI baseETagEntityURI, T entity);

    /**
     * The typed overload above takes one ODataType entity, and this one takes an EntityContainer;
     * both target an entity set URI and take a separate baseETagEntityURI.
     */
    CreateEntityRequest createEntityRequest(URI entitySetURI, URI baseETagEntityURI, EntityContainer entityContainer);

    <T extends ODataType> UpdateEntityRequest updateEntityRequest(URI entityURI, URI baseETagEntityURI, UpdateType updateType, T entity);

    /**
     * UpdateType is Olingo's choice between a PATCH merge and a full PUT replace of the entity at
     * entityURI.
     */
    UpdateEntityRequest updateEntityRequest(URI entityURI, URI baseETagEntityURI, UpdateType updateType, EntityContainer entityContainer);

    /**
     * Takes only the entity URI and no entity body.
     */
    DeleteEntityRequest deleteEntityRequest(URI entityURI);

    <T extends AbstractEntity> GetEntityRequest<T> getEntityRequest(URI entityURI);

    <T extends AbstractEntity> GetEntitiesRequest<T> getEntitiesRequest(URI entitySetURI);

    <T extends AbstractEntity> GetReferencesRequest<EntityCollection<T>> getReferencesRequest(URI entityURI);

    GetCountRequest getCountRequest(URI operationURI);

    <T extends ClientInvokeResult, R> OperationRequest getOperationRequest(URI operationURI, Class<T> returnType, Map<String, ClientValue> parameters, ODataHttpMethod httpMethod);

    <T> GetStreamRequest<T> getStreamRequest(URI streamURI);

    <T> CreateStreamRequest<T> createStreamRequest(URI streamURI, InputStream input);

    <T> UpdateStreamRequest<T> updateStreamRequest(URI streamURI, InputStream input);

    /**
     * Media-returning operations are fixed to MediaStreamWrapper results, unlike the generic
     * stream requests above.
     */
    OperationMediaRequest<MediaStreamWrapper> getOperationMediaRequest(URI operationURI);

    /**
     * Reference changes name the navigation property and pass the target as a ResWrap around a
     * URI; create and update share this shape, while get and delete take only the reference URI.
     */
    AddReferenceRequest createReferenceRequest(URI entitySetURI, String navProp, ResWrap<URI> reference);

    <T extends AbstractEntity> GetReferenceRequest<T> getReferenceRequest(URI referenceURI);

    UpdateReferenceRequest updateReferenceRequest(URI entityURI, String navProp, ResWrap<URI> reference);

    DeleteReferenceRequest deleteReferenceRequest(URI referenceURI);

}
