// Stand-in for the odata4j fork's org.odata4j.producer.ODataProducer: every call takes the request
// context first, reads and deletes take the type-cast segment (derived type), and change sets have
// boundary hooks. 0.7.0's context-less members (called by 0.7.0's own classes) stay, handing on with
// a null context and no cast.
package org.odata4j.producer;

import java.util.Map;

import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OExtensible;
import org.odata4j.core.OFunctionParameter;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.producer.edm.MetadataProducer;

public interface ODataProducer extends OExtensible<ODataProducer> {

  EdmDataServices getMetadata();

  MetadataProducer getMetadataProducer();

  EntitiesResponse getEntities(ODataContext context, String entitySetName, String cast, QueryInfo queryInfo);

  CountResponse getEntitiesCount(ODataContext context, String entitySetName, String cast, QueryInfo queryInfo);

  EntityResponse getEntity(ODataContext context, String entitySetName, String derivedType, OEntityKey entityKey, EntityQueryInfo queryInfo);

  BaseResponse getNavProperty(ODataContext context, String entitySetName, String entityCast, OEntityKey entityKey, String navProp, QueryInfo queryInfo);

  CountResponse getNavPropertyCount(ODataContext context, String entitySetName, String entityCast, OEntityKey entityKey, String navProp, QueryInfo queryInfo);

  void close();

  EntityResponse createEntity(ODataContext context, String entitySetName, OEntity entity);

  EntityResponse createEntity(ODataContext context, String entitySetName, OEntityKey entityKey, String navProp, OEntity entity);

  void deleteEntity(ODataContext context, String entitySetName, String derivedType, OEntityKey entityKey);

  void mergeEntity(ODataContext context, String entitySetName, OEntity entity);

  void updateEntity(ODataContext context, String entitySetName, OEntity entity);

  EntityIdResponse getLinks(ODataContext context, OEntityId sourceEntity, String targetNavProp);

  void createLink(ODataContext context, OEntityId sourceEntity, String targetNavProp, OEntityId targetEntity);

  void updateLink(ODataContext context, OEntityId sourceEntity, String targetNavProp, OEntityKey oldTargetEntityKey, OEntityId newTargetEntity);

  void deleteLink(ODataContext context, OEntityId sourceEntity, String targetNavProp, OEntityKey targetEntityKey);

  BaseResponse callFunction(ODataContext context, EdmFunctionImport name, Map<String, OFunctionParameter> params, QueryInfo queryInfo);

  /** Called by the host before the first operation of a change set. */
  void beginChangeSetBoundary();

  /** Called by the host after every operation of a change set succeeded. */
  void commitChangeSetBoundary();

  /** Called by the host when an operation of a change set failed. */
  void rollbackChangeSetBoundary();

  /** The response a POST inside a batch answers with, for the entity the producer created. */
  EntityResponse createResponseForBatchPostOperation(String entitySetName, OEntity entity);

  default EntitiesResponse getEntities(String entitySetName, QueryInfo queryInfo) {
    return getEntities(null, entitySetName, null, queryInfo);
  }

  default CountResponse getEntitiesCount(String entitySetName, QueryInfo queryInfo) {
    return getEntitiesCount(null, entitySetName, null, queryInfo);
  }

  default EntityResponse getEntity(String entitySetName, OEntityKey entityKey, EntityQueryInfo queryInfo) {
    return getEntity(null, entitySetName, null, entityKey, queryInfo);
  }

  default BaseResponse getNavProperty(String entitySetName, OEntityKey entityKey, String navProp, QueryInfo queryInfo) {
    return getNavProperty(null, entitySetName, null, entityKey, navProp, queryInfo);
  }

  default CountResponse getNavPropertyCount(String entitySetName, OEntityKey entityKey, String navProp, QueryInfo queryInfo) {
    return getNavPropertyCount(null, entitySetName, null, entityKey, navProp, queryInfo);
  }

  default EntityResponse createEntity(String entitySetName, OEntity entity) {
    return createEntity(null, entitySetName, entity);
  }

  default EntityResponse createEntity(String entitySetName, OEntityKey entityKey, String navProp, OEntity entity) {
    return createEntity(null, entitySetName, entityKey, navProp, entity);
  }

  default void deleteEntity(String entitySetName, OEntityKey entityKey) {
    deleteEntity(null, entitySetName, null, entityKey);
  }

  default void mergeEntity(String entitySetName, OEntity entity) {
    mergeEntity(null, entitySetName, entity);
  }

  default void updateEntity(String entitySetName, OEntity entity) {
    updateEntity(null, entitySetName, entity);
  }

  default EntityIdResponse getLinks(OEntityId sourceEntity, String targetNavProp) {
    return getLinks(null, sourceEntity, targetNavProp);
  }

  default void createLink(OEntityId sourceEntity, String targetNavProp, OEntityId targetEntity) {
    createLink(null, sourceEntity, targetNavProp, targetEntity);
  }

  default void updateLink(OEntityId sourceEntity, String targetNavProp, OEntityKey oldTargetEntityKey, OEntityId newTargetEntity) {
    updateLink(null, sourceEntity, targetNavProp, oldTargetEntityKey, newTargetEntity);
  }

  default void deleteLink(OEntityId sourceEntity, String targetNavProp, OEntityKey targetEntityKey) {
    deleteLink(null, sourceEntity, targetNavProp, targetEntityKey);
  }

  default BaseResponse callFunction(EdmFunctionImport name, Map<String, OFunctionParameter> params, QueryInfo queryInfo) {
    return callFunction(null, name, params, queryInfo);
  }
}
