package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.commons.utils.HttpHeaders;
import com.calvelio.osa.odata.commons.core.MediaStreamContext;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata4j.core.client.response.ODataClientResponseImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.odata4j.consumer.ConsumerFunctionCallRequest;
import org.odata4j.consumer.ODataClient;
import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.consumer.ODataClientResponse;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OObject;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.internal.EntitySegment;

/**
 * Wrapper class to wrap father's protected attributes.
 * This class represents an ODataConsumer request for a function.
 *
 */
public class FunctionRequestWrapper extends ConsumerFunctionCallRequest<OObject> implements BatchSupport {

  /**
   * Headers exposed through BatchSupport. The map starts empty, and setHeaders replaces the whole
   * map rather than merging into it.
   */
  private Map<String, String> headers = new HashMap<String, String>();
  
  public FunctionRequestWrapper(ODataClient client, String serviceRootUri, EdmDataServices metadata,
  String lastSegment) {
    super(client, serviceRootUri, metadata, lastSegment);
  }

  public FunctionRequestWrapper(ODataClient client, String serviceRootUri, EdmDataServices metadata, String lastSegment,
                            String httpMethod) {
    super(client, serviceRootUri, metadata, lastSegment, httpMethod);
  }

  /**
   * Includes a top query option of the specified value
   *
   * @param top
   *          the number of elements to include in the response
   * @return the function request wrapper
   */
  public FunctionRequestWrapper top(int top) {
    // Writes the inherited protected field directly, so the parent uses it when it builds the
    // request. For this and the other option setters, the last call wins.
    this.top = top;
    return this;
  }

  /**
   * Includes a skip query option of the specified value
   *
   * @param skip
   *          the number of elements to exclude from the response passed to
   *          this OFuntionRequestWrapper
   * @return the function request wrapper
   */
  public FunctionRequestWrapper skip(int skip) {
    this.skip = skip;
    return this;
  }

  /**
   * Includes a orderby query option of the specified value
   *
   * @param orderBy
   *          the orderby expression to use in an orderby query option
   * @return the function request wrapper
   */
  public FunctionRequestWrapper orderBy(String orderBy) {
    this.orderBy = orderBy;
    return this;
  }

  /**
   * Includes a filter query option of the specified value
   *
   * @param filter
   *          the filter expression to use in a filter query option
   * @return the function request wrapper
   */
  public FunctionRequestWrapper filter(String filter) {
    this.filter = filter;
    return this;
  }

  /**
   * Includes a select query option of the specified value
   *
   * @param select
   *          the select expression to use in a select query option
   * @return the function request wrapper
   */
  public FunctionRequestWrapper select(String select) {
    this.select = select;
    return this;
  }

  /**
   * Includes a expand query option of the specified value
   *
   * @param expand
   *          the expand expression to use in a expand query option
   * @return the function request wrapper
   */
  public FunctionRequestWrapper expand(String expand) {
    this.expand = expand;
    return this;
  }

  /**
   * Set the $inlinecount query option. This is used to specify to the
   * producer to include the count of the total number of entities in the
   * response.
   *
   * @return the function request wrapper
   */
  public FunctionRequestWrapper inlineCount() {
    this.inlineCount = true;
    return this;
  }

  /**
   * Navigates to the entity or entities identified by the supplied navigation
   * property for the entity identified by this FunctionRequestWrapper
   *
   * @param keyValue
   *          one or more primary key values given as arguments
   * @param navProperty
   *          the name of the navigation property bound to this FunctionRequestWrapper
   * @return this request, now addressing the related entity or entities
   *         bound by the named navigation
   */
  public FunctionRequestWrapper nav(Object keyValue, String navProperty) {
    // Wraps a single key value in an OEntityKey and delegates to the key-based overload.
    return nav(OEntityKey.create(keyValue), navProperty);
  }

  /**
   * Order matters here. The current last segment is first stored with the key. Only then does
   * lastSegment move to the navigation property. Finally, entitySet is switched to the set of the
   * navigation target type, so a following nav call resolves against the new type.
   */
  public FunctionRequestWrapper nav(OEntityKey key, String navProperty) {
    segments.add(new EntitySegment(this.lastSegment, key));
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
   * @return the function request wrapper
   */
  public FunctionRequestWrapper custom(String name, String value) {
    customs.put(name, value);
    return this;
  }

  public FunctionRequestWrapper asStream() {
    // Closes the current segment without a key and addresses its raw value through the "$value"
    // segment. Any nav call made afterwards would append after "$value".
    this.getSegments().add(new EntitySegment(this.lastSegment, null));
    this.lastSegment = "$value";
    return this;
  }

  /**
   * Runs the function and hands back the response body as a stream. It carries the Content-Type
   * and ETag headers, both looked up case-insensitively. The client must return an
   * ODataClientResponseImpl, otherwise the cast throws ClassCastException.
   */
  public MediaStreamWrapper executeQueryAsStream() {
    ODataClientRequest request = this.buildFunctionRequest();
    ODataClientResponse response = this.getClient().callFunction(request);
    MediaStreamContext mediaContext = new MediaStreamContext();
    mediaContext.setMediaType(HttpHeaders.getFirstIgnoreCase(response.getHeaders(), "Content-Type"));
    mediaContext.setMediaEntityTag(HttpHeaders.getFirstIgnoreCase(response.getHeaders(), "ETag"));
    MediaStreamWrapper mediaStreamWrapper = new MediaStreamWrapper(((ODataClientResponseImpl) response).getEntityInputStream(), mediaContext);
    return mediaStreamWrapper;
  }
  
  /**
   * True only when Content-Disposition is exactly "inline". The match is case-sensitive, so a
   * missing header or a value with parameters, such as "inline; filename=a", gives false. Requires
   * an ODataClientResponseImpl.
   */
  public Boolean isStream(ODataClientResponse response) {
    boolean isStream = false;
    HttpResponse httpResponse = ((ODataClientResponseImpl) response).getHttpResponse();
    Header header = httpResponse.getFirstHeader("Content-Disposition");
    if (header != null && "inline".equals(header.getValue())) {
      isStream = true;
    }
    return isStream;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  /**
   * Keeps the given map itself, not a copy, so later changes by the caller show up in getHeaders.
   */
  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }
}
