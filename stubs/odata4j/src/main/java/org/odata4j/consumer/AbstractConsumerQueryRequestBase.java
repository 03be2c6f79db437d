// Stand-in for the odata4j fork's org.odata4j.consumer.AbstractConsumerQueryRequestBase: 0.7.0's
// query request base with its state in protected fields (the consumer's request wrappers set them
// directly) and $inlinecount.
package org.odata4j.consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.core4j.Func1;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OQueryRequest;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.internal.EntitySegment;

public abstract class AbstractConsumerQueryRequestBase<T> implements OQueryRequest<T> {

  protected final ODataClient client;
  protected final String serviceRootUri;
  protected final EdmDataServices metadata;
  protected Integer top;
  protected Integer skip;
  protected String orderBy;
  protected String filter;
  protected String select;
  protected String expand;
  protected boolean inlineCount;
  protected String lastSegment;
  protected EdmEntitySet entitySet;
  protected final List<EntitySegment> segments = new ArrayList<EntitySegment>();
  protected final Map<String, String> customs = new LinkedHashMap<String, String>();

  public AbstractConsumerQueryRequestBase(ODataClient client, String serviceRootUri, EdmDataServices metadata, String lastSegment) {
    this.client = client;
    this.serviceRootUri = serviceRootUri;
    this.metadata = metadata;
    this.lastSegment = lastSegment;
    this.entitySet = metadata.findEdmEntitySet(lastSegment);
    if (this.entitySet == null) {
      EdmFunctionImport function = metadata.findEdmFunctionImport(lastSegment);
      if (function != null) {
        this.entitySet = function.getEntitySet();
      }
    }
  }

  protected ODataClient getClient() {
    return client;
  }

  protected EdmEntitySet getEntitySet() {
    return entitySet;
  }

  protected String getServiceRootUri() {
    return serviceRootUri;
  }

  protected EdmDataServices getMetadata() {
    return metadata;
  }

  protected List<EntitySegment> getSegments() {
    return segments;
  }

  /** The path (segments, last segment) with the query options. */
  protected ODataClientRequest buildRequest(Func1<String, String> pathModification) {
    StringBuilder sb = new StringBuilder();
    for (EntitySegment segment : segments) {
      if (sb.length() > 0) {
        sb.append('/');
      }
      sb.append(segment);
    }
    String path = sb.toString() + (sb.length() == 0 ? "" : "/") + lastSegment;
    if (pathModification != null) {
      path = pathModification.apply(path);
    }
    ODataClientRequest request = ODataClientRequest.get(serviceRootUri + path);
    if (top != null) {
      request = request.queryParam("$top", Integer.toString(top));
    }
    if (skip != null) {
      request = request.queryParam("$skip", Integer.toString(skip));
    }
    if (orderBy != null) {
      request = request.queryParam("$orderby", orderBy);
    }
    if (filter != null) {
      request = request.queryParam("$filter", filter);
    }
    if (select != null) {
      request = request.queryParam("$select", select);
    }
    if (inlineCount) {
      request = request.queryParam("$inlinecount", "allpages");
    }
    for (Map.Entry<String, String> custom : customs.entrySet()) {
      request = request.queryParam(custom.getKey(), custom.getValue());
    }
    if (expand != null) {
      request = request.queryParam("$expand", expand);
    }
    return request;
  }

  @Override
  public OQueryRequest<T> top(int top) {
    this.top = top;
    return this;
  }

  @Override
  public OQueryRequest<T> skip(int skip) {
    this.skip = skip;
    return this;
  }

  @Override
  public OQueryRequest<T> orderBy(String orderBy) {
    this.orderBy = orderBy;
    return this;
  }

  @Override
  public OQueryRequest<T> filter(String filter) {
    this.filter = filter;
    return this;
  }

  @Override
  public OQueryRequest<T> select(String select) {
    this.select = select;
    return this;
  }

  @Override
  public OQueryRequest<T> expand(String expand) {
    this.expand = expand;
    return this;
  }

  @Override
  public OQueryRequest<T> inlineCount() {
    this.inlineCount = true;
    return this;
  }

  @Override
  public OQueryRequest<T> nav(Object keyValue, String navProperty) {
    return nav(OEntityKey.create(keyValue), navProperty);
  }

  @Override
  public OQueryRequest<T> nav(OEntityKey key, String navProperty) {
    segments.add(new EntitySegment(lastSegment, key));
    lastSegment = navProperty;
    entitySet = metadata.getEdmEntitySet(entitySet.getType().findNavigationProperty(navProperty).getToRole().getType());
    return this;
  }

  @Override
  public OQueryRequest<T> custom(String name, String value) {
    customs.put(name, value);
    return this;
  }
}
