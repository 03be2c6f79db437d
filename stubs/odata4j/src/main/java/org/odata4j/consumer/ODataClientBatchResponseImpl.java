// Stand-in for the odata4j fork's org.odata4j.consumer.ODataClientBatchResponseImpl.
package org.odata4j.consumer;

import javax.ws.rs.core.MultivaluedMap;

public class ODataClientBatchResponseImpl implements ODataClientBatchResponse {

  private final int status;
  private final MultivaluedMap<String, String> headers;
  private final Object entity;

  public ODataClientBatchResponseImpl(int status, MultivaluedMap<String, String> headers, Object entity) {
    this.status = status;
    this.headers = headers;
    this.entity = entity;
  }

  @Override
  public int getStatus() {
    return status;
  }

  @Override
  public MultivaluedMap<String, String> getHeaders() {
    return headers;
  }

  @Override
  public Object getEntity() {
    return entity;
  }
}
