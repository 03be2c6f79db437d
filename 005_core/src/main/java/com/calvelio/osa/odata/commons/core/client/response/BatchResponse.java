package com.calvelio.osa.odata.commons.core.client.response;

import java.util.Collection;

/**
 * Represent a Batch response from a backend service
 * Header and entity returned from servlet.
 *
 *
 */
public interface BatchResponse {

  /**
   * Get response body
   * @return the response body object
   */
  Object getResponseItem();


  /**
   * All header names attached to response
   * @return
   */
  Collection<String> getHeaderNames();

  /**
   * Return values for requested header
   * @param name
   * @return
   */
  Collection<String> getHeader(String name);

  /**
   * return ETag assigned from backend
   * @return
   */
  String getETag();

  /**
   * Get response content type
   * @return
   */
  String getContentType();

  /**
   * Get http status code
   * @return
   */
  int getStatusCode();
}
