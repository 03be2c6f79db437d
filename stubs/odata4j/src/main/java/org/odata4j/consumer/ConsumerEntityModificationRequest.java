// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerEntityModificationRequest: replaces
// (PUT) or patches (PATCH or MERGE) an entity, as the caller asks, as the derived type the mapping
// names (if any), with If-Match when given; also a $batch part.
package org.odata4j.consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.odata4j.core.OBatchSupport;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OModifyRequest;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmType;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.Entry;
import org.odata4j.format.FormatType;
import org.odata4j.internal.EntitySegment;
import org.odata4j.internal.FeedCustomizationMapping;

public class ConsumerEntityModificationRequest<T> extends AbstractConsumerEntityPayloadRequest implements OModifyRequest<T>, OBatchSupport {

  private final T updateRoot;
  private final ODataClient client;
  private final List<EntitySegment> segments = new ArrayList<EntitySegment>();
  private final Boolean isMergeRequest;
  private final FeedCustomizationMapping fcMapping;
  private EdmEntitySet entitySet;
  private String ifMatch;

  public ConsumerEntityModificationRequest(T updateRoot, ODataClient client, String serviceRootUri, EdmDataServices metadata,
      String entitySetName, OEntityKey key, String ifMatch) {
    this(updateRoot, client, serviceRootUri, metadata, entitySetName, key, ifMatch, null, null);
  }

  /**
   * @param isMergeRequest an entity to update given sends PUT; otherwise true or null sends MERGE,
   *     false PATCH
   * @param fcMapping its entityTypeFQName, when set, is the derived type of the entity
   */
  public ConsumerEntityModificationRequest(T updateRoot, ODataClient client, String serviceRootUri, EdmDataServices metadata,
      String entitySetName, OEntityKey key, String ifMatch, Boolean isMergeRequest, FeedCustomizationMapping fcMapping) {
    super(entitySetName, serviceRootUri, metadata);
    this.updateRoot = updateRoot;
    this.client = client;
    this.ifMatch = ifMatch;
    this.isMergeRequest = isMergeRequest;
    this.fcMapping = fcMapping;
    segments.add(new EntitySegment(entitySetName, key));
    this.entitySet = metadata.getEdmEntitySet(entitySetName);
  }

  @Override
  public OModifyRequest<T> nav(String navProperty, OEntityKey key) {
    segments.add(new EntitySegment(navProperty, key));
    entitySet = metadata.getEdmEntitySet(entitySet.getType().findNavigationProperty(navProperty).getToRole().getType());
    return this;
  }

  protected ODataClientRequest buildRequest() {
    List<OProperty<?>> requestProps = props;
    if (updateRoot != null) {
      // the entity's properties, with those set on this request in their place
      requestProps = new ArrayList<OProperty<?>>();
      for (OProperty<?> property : ((OEntity) updateRoot).getProperties()) {
        if (!containsName(props, property.getName())) {
          requestProps.add(property);
        }
      }
      requestProps.addAll(props);
    }
    EdmEntityType entityType = null;
    if (fcMapping != null && fcMapping.entityTypeFQName != null) {
      EdmType type = metadata.findEdmEntityType(fcMapping.entityTypeFQName);
      entityType = type instanceof EdmEntityType ? (EdmEntityType) type : null;
    }
    OEntityKey entityKey = segments.get(segments.size() - 1).key;
    Entry entry = client.createRequestEntry(entitySet, entityType, entityKey, requestProps, links);

    StringBuilder path = new StringBuilder();
    for (EntitySegment segment : segments) {
      if (path.length() > 0) {
        path.append('/');
      }
      path.append(segment);
    }
    ODataClientRequest request;
    if (updateRoot != null) {
      request = ODataClientRequest.put(serviceRootUri + path, entry);
    } else if (Boolean.FALSE.equals(isMergeRequest)) {
      request = ODataClientRequest.patch(serviceRootUri + path, entry);
    } else {
      request = ODataClientRequest.merge(serviceRootUri + path, entry);
    }
    if (ifMatch != null) {
      request = request.header("If-Match", ifMatch);
    }
    return request;
  }

  private static boolean containsName(List<OProperty<?>> properties, String name) {
    for (OProperty<?> property : properties) {
      if (property.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void execute() throws ODataProducerException {
    client.updateEntity(buildRequest());
  }

  @Override
  public OModifyRequest<T> properties(OProperty<?>... props) {
    return super.properties(this, props);
  }

  @Override
  public OModifyRequest<T> properties(Iterable<OProperty<?>> props) {
    return super.properties(this, props);
  }

  @Override
  public OModifyRequest<T> link(String navProperty, OEntity target) {
    return super.link(this, navProperty, target);
  }

  @Override
  public OModifyRequest<T> link(String navProperty, OEntityKey targetKey) {
    return super.link(this, navProperty, targetKey);
  }

  @Override
  public OModifyRequest<T> ifMatch(String precondition) {
    ifMatch = precondition;
    return this;
  }

  @Override
  public String formatRequest(FormatType formatType, Map<String, String> headers) {
    return ConsumerRequests.format(buildRequest(), headers, formatType);
  }

  @Override
  public Object getResult(ODataVersion version, Object payload, FormatType formatType) {
    return null;
  }
}
