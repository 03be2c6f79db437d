/*
 * Immutable holder for one backend response inside a batch: the body object, the status code and
 * the header map, with content type and ETag read out of the headers once, at construction. The
 * create factory skips null bodies.
 */
package com.calvelio.osa.odata.commons.core.client.response;

import com.calvelio.osa.commons.utils.HttpHeaders;

import java.util.Collection;
import java.util.Map;

public class BatchResponseImpl implements BatchResponse {
  private final Object responseItem;
  private final String contentType;
  private final String eTag;
  private final int status;
  private final Map<String, Collection<String>> batchHeaders;

  /**
   * @param responseItem
   * @param status
   * @param batchHeaders
   */
  public BatchResponseImpl(Object responseItem, int status, Map<String, Collection<String>> batchHeaders) {
    super();
    this.responseItem = responseItem;
    // Both values are captured now into final fields, so later edits to the shared header map
    // don't change them.
    this.contentType = HttpHeaders.getFirstIgnoreCase(batchHeaders, "Content-Type");
    this.eTag = HttpHeaders.getFirstIgnoreCase(batchHeaders, "ETag");
    this.batchHeaders = batchHeaders;
    this.status = status;
  }

  public static BatchResponseImpl create(Object responseItem, int status, Map<String, Collection<String>> batchHeaders) {
    // A null body yields null instead of an instance, so callers of create must null-check the
    // result.
    if (responseItem == null) {
      return null;
    }
    return new BatchResponseImpl(responseItem, status, batchHeaders);
  }

  /**
   * @return the responseItem
   */
  @Override
  public Object getResponseItem() {
    return responseItem;
  }

  /**
   * @return the header names
   */
  @Override
  public Collection<String> getHeaderNames() {
    // Returns the key-set view of the map passed to the constructor, not a copy; a null header map
    // throws here.
    return batchHeaders.keySet();
  }

  /**
   * Retrieve Header value for requested header
   * @param name name of the header
   * @return
   */
  @Override
  public Collection<String> getHeader(String name) {
    return this.batchHeaders.get(name);
  }

  /**
   * @return the eTag
   */
  @Override
  public String getETag() {
    return eTag;
  }

  /**
   * @return the contentType
   */
  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public int getStatusCode() {
    return this.status;
  }

}
