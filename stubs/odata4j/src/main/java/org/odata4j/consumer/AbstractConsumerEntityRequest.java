// Stand-in for the odata4j fork's org.odata4j.consumer.AbstractConsumerEntityRequest: 0.7.0's request
// on one entity (its path segments) plus a type-cast segment, and a $batch part.
package org.odata4j.consumer;

import java.util.ArrayList;
import java.util.List;

import org.odata4j.core.OBatchSupport;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OEntityIds;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OEntityRequest;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.format.SingleLink;
import org.odata4j.format.SingleLinks;
import org.odata4j.internal.EntitySegment;

public abstract class AbstractConsumerEntityRequest<T> implements OEntityRequest<T>, OBatchSupport {

  private final ODataClient client;
  private final EdmDataServices metadata;
  private final String serviceRootUri;
  private final List<EntitySegment> segments = new ArrayList<EntitySegment>();

  public AbstractConsumerEntityRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata,
      String entitySetName, OEntityKey key) {
    this(client, serviceRootUri, metadata, entitySetName, null, key);
  }

  /** entityCast: the derived type the entity is addressed as ("Set(key)/NS.Derived"), or null. */
  public AbstractConsumerEntityRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata,
      String entitySetName, String entityCast, OEntityKey key) {
    this.client = client;
    this.serviceRootUri = serviceRootUri;
    this.metadata = metadata;
    segments.add(new EntitySegment(entitySetName, key));
    if (entityCast != null) {
      segments.add(new EntitySegment(entityCast, null));
    }
  }

  protected ODataClient getClient() {
    return client;
  }

  protected EdmDataServices getMetadata() {
    return metadata;
  }

  protected List<EntitySegment> getSegments() {
    return segments;
  }

  protected String getServiceRootUri() {
    return serviceRootUri;
  }

  /** The segments joined with "/". */
  protected String getPath() {
    StringBuilder sb = new StringBuilder();
    for (EntitySegment segment : segments) {
      if (sb.length() > 0) {
        sb.append('/');
      }
      sb.append(segment);
    }
    return sb.toString();
  }

  @Override
  public OEntityRequest<T> nav(String navProperty, OEntityKey key) {
    segments.add(new EntitySegment(navProperty, key));
    return this;
  }

  @Override
  public OEntityRequest<T> nav(String navProperty) {
    segments.add(new EntitySegment(navProperty, null));
    return this;
  }

  protected SingleLink toSingleLink(OEntityId entity) {
    String uri = getServiceRootUri();
    if (!uri.endsWith("/")) {
      uri += "/";
    }
    return SingleLinks.create(uri + OEntityIds.toKeyString(entity));
  }
}
