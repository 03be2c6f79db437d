package com.calvelio.osa.odata4j.core.client.request;

import java.util.HashMap;
import java.util.Map;

import org.odata4j.consumer.ConsumerQueryEntitiesRequest;
import org.odata4j.consumer.ODataClient;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OQueryRequest;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.internal.EntitySegment;

/**
 * Wrapper class to wrap father's protected attributes.
 * Represents an ODataConsumer request for a collection of a particular entity type referenced 
 * by its entityset QN.
 * Supports OData query options ($filter, $skip, $top and $orderby).
 * 
 *
 */
public class GetEntitiesRequestWrapper<T> extends ConsumerQueryEntitiesRequest<T> implements
    OQueryRequest<T>, BatchSupport {
  
  /**
   * Headers exposed through BatchSupport. The map starts empty, and setHeaders replaces it rather
   * than merging into it.
   */
  private Map<String, String> headers = new HashMap<String, String>();
  
  /**
   * entityCast is passed unchanged to the parent, which decides how it affects the path.
   */
  public GetEntitiesRequestWrapper(ODataClient client, Class<T> entityType, String serviceRootUri,
                            EdmDataServices metadata, String entitySetName, String entityCast) {
    super(client, entityType, serviceRootUri, metadata, entitySetName, entityCast);
  }

  /**
   * Includes a top query option of the specified value
   *
   * @param top
   *          the number of elements to include in the response
   * @return the entities request wrapper
   */
  public GetEntitiesRequestWrapper<T> top(int top) {
    // Writes the inherited protected field directly, so the parent uses it when it builds the
    // query. For top and the other option setters, the last call wins.
    this.top = top;
    return this;
  }

  /**
   * Includes a skip query option of the specified value
   *
   * @param skip
   *          the number of elements to exclude from the response
   * @return the entities request wrapper
   */
  public GetEntitiesRequestWrapper<T> skip(int skip) {
    this.skip = skip;
    return this;
  }

  /**
   * Includes a orderby query option of the specified value
   *
   * @param orderBy
   *          the orderby expression to use in an orderby query option
   * @return the entities request wrapper
   */
  public GetEntitiesRequestWrapper<T> orderBy(String orderBy) {
    this.orderBy = orderBy;
    return this;
  }

  /**
   * Includes a filter query option of the specified value
   *
   * @param filter
   *          the filter expression to use in a filter query option
   * @return the entities request wrapper
   */
  public GetEntitiesRequestWrapper<T> filter(String filter) {
    this.filter = filter;
    return this;
  }
  
  /**
   * Includes a select query option of the specified value
   *
   * @param select
   *          the select expression to use in a select query option
   * @return the entities request wrapper
   */
  public GetEntitiesRequestWrapper<T> select(String select) {
    this.select = select;
    return this;
  }
  
  /**
   * Includes a expand query option of the specified value
   *
   * @param expand
   *          the expand expression to use in a expand query option
   * @return the entities request wrapper
   */
  public GetEntitiesRequestWrapper<T> expand(String expand) {
    this.expand = expand;
    return this;
  }

  /**
   * Set the $inlinecount query option.
   * This is used to specify to the producer to include the count of the total
   * number of entities in the response.
   *
   * @return the entities request wrapper
   */
  public GetEntitiesRequestWrapper<T> inlineCount() {
    this.inlineCount = true;
    return this;
  }

  /**
   * Gets the entity or entities identified by the supplied navigation property
   * for the entity identified by this OQueryRequest
   *
   * @param keyValue
   *          one or more primary key values given as arguments
   * @param navProperty
   *          the name of the navigation property bound to this OQueryRequest
   * @return an OQueryRequest for a related entity or entities bound to this
   *         OQueryRequest by the named navigation
   */
  public GetEntitiesRequestWrapper<T> nav(Object keyValue, String navProperty) {
    // Wraps a single key value in an OEntityKey and delegates to the key-based overload.
    return nav(OEntityKey.create(keyValue), navProperty);
  }

  /**
   * Order matters here. The current last segment is stored with the key before lastSegment moves
   * to the navigation property. entitySet is then switched to the set of the navigation target
   * type, so chained nav calls resolve against the new type. For example, Orders with key 1
   * followed by nav "Customer" leaves entitySet on the Customer type's set.
   */
  public GetEntitiesRequestWrapper<T> nav(OEntityKey key, String navProperty) {
    this.segments.add(new EntitySegment(this.lastSegment, key));
    this.lastSegment = navProperty;
    this.entitySet = this.metadata.getEdmEntitySet(this.entitySet.getType().findNavigationProperty(navProperty)
        .getToRole().getType());
    return this;
  }
  
  /**
   * Add a custom query option to this OEntityRequest.
   *
   * @param name
   *          the name of the custom query option
   * @param value
   *          the value of the custom query option
   * @return the entities request wrapper
   */
  public GetEntitiesRequestWrapper<T> custom(String name, String value) {
    // Custom options share one map, so repeating a name replaces the earlier value.
    customs.put(name, value);
    return this;
  }
  
  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }
}
