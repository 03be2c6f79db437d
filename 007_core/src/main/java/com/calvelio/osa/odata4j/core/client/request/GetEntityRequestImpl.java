/*
 * Adapts a GetEntityRequestWrapper to the GetEntityRequest interface. Its execute forwards to the
 * wrapper, which sends a GET for one entity by key and parses the reply; isChangeSet returns
 * false.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.GetEntityRequest;

public class GetEntityRequestImpl<T> implements GetEntityRequest<T> {

  private GetEntityRequestWrapper<T> wrappedRequest;
  
  public GetEntityRequestImpl(GetEntityRequestWrapper<T> wrappedRequest) {
    this.wrappedRequest = wrappedRequest;
  }
  
  public T execute() {
    return this.wrappedRequest.execute();
  }

  @Override
  public GetEntityRequestWrapper<T> getWrappedRequest() {
    return this.wrappedRequest;
  }

  @Override
  public boolean isChangeSet() {
    return false;
  }
}
