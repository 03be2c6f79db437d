// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerCreateEntityRequest: POST of a new
// entity (of the derived type the mapping names, if any), answered with the created entity; also a
// $batch part.
package org.odata4j.consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.odata4j.core.OBatchSupport;
import org.odata4j.core.OCreateRequest;
import org.odata4j.core.ODataConstants;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmType;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.Entry;
import org.odata4j.format.FormatType;
import org.odata4j.internal.FeedCustomizationMapping;
import org.odata4j.internal.InternalUtil;

public class ConsumerCreateEntityRequest<T> extends AbstractConsumerEntityPayloadRequest implements OCreateRequest<T>, OBatchSupport {

  private final ODataClient client;
  private final FeedCustomizationMapping fcMapping;
  private OEntity parent;
  private String navProperty;

  public ConsumerCreateEntityRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata, String entitySetName) {
    this(client, serviceRootUri, metadata, entitySetName, null);
  }

  public ConsumerCreateEntityRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata, String entitySetName,
      FeedCustomizationMapping fcMapping) {
    super(entitySetName, serviceRootUri, metadata);
    this.client = client;
    this.fcMapping = fcMapping;
  }

  protected ODataClientRequest buildRequest() {
    EdmEntitySet entitySet = metadata.getEdmEntitySet(entitySetName);
    EdmEntityType entityType = null;
    if (fcMapping != null && fcMapping.entityTypeFQName != null) {
      EdmType type = metadata.findEdmEntityType(fcMapping.entityTypeFQName);
      entityType = type instanceof EdmEntityType ? (EdmEntityType) type : null;
    }
    Entry entry = client.createRequestEntry(entitySet, entityType, (OEntityKey) null, props, links);
    StringBuilder url = new StringBuilder(serviceRootUri);
    if (parent != null) {
      url.append(InternalUtil.getEntityRelId(parent)).append('/').append(navProperty);
    } else {
      url.append(entitySetName);
    }
    return ODataClientRequest.post(url.toString(), entry);
  }

  @SuppressWarnings("unchecked")
  @Override
  public T execute() throws ODataProducerException {
    ODataClientResponse response = client.createEntity(buildRequest());
    try {
      ODataVersion version = InternalUtil.getDataServiceVersion(response.getHeaders().getFirst(ODataConstants.Headers.DATA_SERVICE_VERSION));
      String body = ConsumerRequests.read(client.getFeedReader(response));
      return (T) ConsumerRequests.parseEntity(version, body, client.getFormatType(), metadata, entitySetName, fcMapping);
    } finally {
      response.close();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public T get() {
    return (T) ((Entry) buildRequest().getPayload()).getEntity();
  }

  @Override
  public OCreateRequest<T> properties(OProperty<?>... props) {
    return super.properties(this, props);
  }

  @Override
  public OCreateRequest<T> properties(Iterable<OProperty<?>> props) {
    return super.properties(this, props);
  }

  @Override
  public OCreateRequest<T> link(String navProperty, OEntity target) {
    return super.link(this, navProperty, target);
  }

  @Override
  public OCreateRequest<T> link(String navProperty, OEntityKey targetKey) {
    return super.link(this, navProperty, targetKey);
  }

  @Override
  public OCreateRequest<T> addToRelation(OEntity parent, String navProperty) {
    if (parent == null || navProperty == null) {
      throw new IllegalArgumentException("please provide the parent and the navProperty");
    }
    this.parent = parent;
    this.navProperty = navProperty;
    return this;
  }

  @Override
  public OCreateRequest<T> inline(String navProperty, OEntity... entities) {
    return super.inline(this, navProperty, entities);
  }

  @Override
  public OCreateRequest<T> inline(String navProperty, Iterable<OEntity> entities) {
    List<OEntity> list = new ArrayList<OEntity>();
    for (OEntity entity : entities) {
      list.add(entity);
    }
    return super.inline(this, navProperty, list.toArray(new OEntity[list.size()]));
  }

  @Override
  public String formatRequest(FormatType formatType, Map<String, String> headers) {
    return ConsumerRequests.format(buildRequest(), headers, formatType);
  }

  @Override
  public Object getResult(ODataVersion version, Object payload, FormatType formatType) {
    return ConsumerRequests.parseEntity(version, payload, formatType, metadata, entitySetName, fcMapping);
  }
}
