package com.calvelio.osa.odata4j.core.client.request;

import java.util.HashMap;
import java.util.Map;

import org.odata4j.consumer.ConsumerCountRequest;
import org.odata4j.consumer.ODataClient;

/**
 * Wrapper class to wrap father's protected attributes.
 * A request to get the count of entities of an entity set.
 * 
 *
 */
public class GetCountRequestWrapper extends ConsumerCountRequest implements BatchSupport {
  
  /**
   * Headers exposed through BatchSupport. setHeaders replaces the map rather than merging into it.
   */
  private Map<String, String> headers = new HashMap<String, String>();

  /**
   * The entity set name is fixed right after super, so every count targets that set. top and
   * filter only narrow it.
   */
  public GetCountRequestWrapper(ODataClient client, String serviceRootUri, String entitySetName) {
    super(client, serviceRootUri);
    super.entitySetName(entitySetName);
  }
  
  /**
   * Includes a top query option of the specified value
   * 
   * @param top
   *          the number of elements to include in the response
   */
  public GetCountRequestWrapper top(int top) {
    // Writes the inherited protected field directly, so the parent applies it when it builds the
    // count request. The last call wins.
    this.top = top;
    return this;
  }

  /**
   * Includes a filter query option of the specified value
   * 
   * @param filter
   *          the filter expression to use in a filter query option
   */
  public GetCountRequestWrapper filter(String filter) {
    this.filter = filter;
    return this;
  }
  
  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }
}
