// Stand-in for the odata4j fork's org.odata4j.consumer.ODataClient: 0.7.0's transport of the consumer
// plus $batch, a feed reader for the body of a batch part, and request entries of a given
// (derived) entity type.
package org.odata4j.consumer;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OLink;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.Entry;
import org.odata4j.format.FormatType;
import org.odata4j.format.SingleLink;
import org.odata4j.format.xml.AtomCollectionInfo;

public interface ODataClient {

  FormatType getFormatType();

  EdmDataServices getMetadata(ODataClientRequest request) throws ODataProducerException;

  Iterable<AtomCollectionInfo> getCollections(ODataClientRequest request) throws ODataProducerException;

  Iterable<SingleLink> getLinks(ODataClientRequest request) throws ODataProducerException;

  ODataClientResponse getEntity(ODataClientRequest request) throws ODataProducerException;

  ODataClientResponse getEntities(ODataClientRequest request) throws ODataProducerException;

  ODataClientResponse callFunction(ODataClientRequest request) throws ODataProducerException;

  ODataClientResponse createEntity(ODataClientRequest request) throws ODataProducerException;

  void updateEntity(ODataClientRequest request) throws ODataProducerException;

  void deleteEntity(ODataClientRequest request) throws ODataProducerException;

  void deleteLink(ODataClientRequest request) throws ODataProducerException;

  void createLink(ODataClientRequest request) throws ODataProducerException;

  void updateLink(ODataClientRequest request) throws ODataProducerException;

  Entry createRequestEntry(EdmEntitySet entitySet, OEntityKey entityKey, List<OProperty<?>> props, List<OLink> links);

  String requestBody(FormatType formatType, ODataClientRequest request) throws ODataProducerException;

  Reader getFeedReader(ODataClientResponse response);

  /** A reader over the body of one part of a $batch response. */
  default Reader getFeedReader(String payload) {
    return payload == null ? null : new StringReader(payload);
  }

  /**
   * Sends the child requests (OBatchSupport requests, change sets) as one $batch request and gives
   * one response per child, in order.
   */
  List<ODataClientBatchResponse> batchRequest(FormatType formatType, ODataClientRequest request, List<?> childRequests);

  /** A request entry for an entity of the given type (a derived type of the set's type). */
  default Entry createRequestEntry(EdmEntitySet entitySet, EdmEntityType entityType, OEntityKey entityKey,
      List<OProperty<?>> props, List<OLink> links) {
    EdmEntityType type = entityType != null ? entityType : entitySet.getType();
    final OEntity entity = entityKey == null
        ? OEntities.createRequest(entitySet, props, links)
        : OEntities.create(entitySet, type, entityKey, props, links);
    return new Entry() {
      @Override
      public String getUri() {
        return null;
      }

      @Override
      public OEntity getEntity() {
        return entity;
      }
    };
  }
}
