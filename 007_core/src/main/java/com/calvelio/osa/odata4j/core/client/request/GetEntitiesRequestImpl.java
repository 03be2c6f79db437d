/*
 * Adapts a GetEntitiesRequestWrapper to the GetEntitiesRequest interface: execute forwards to the
 * wrapper's query and returns its Enumerable of T, and getWrappedRequest exposes the wrapper
 * itself.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.GetEntitiesRequest;

import org.core4j.Enumerable;

public class GetEntitiesRequestImpl<T> implements GetEntitiesRequest<T> {

  private GetEntitiesRequestWrapper<T> wrappedRequest;
  
  public GetEntitiesRequestImpl(GetEntitiesRequestWrapper<T> wrappedRequest) {
    this.wrappedRequest = wrappedRequest;
  }

  public Enumerable<T> execute() {
    return this.wrappedRequest.execute();
  }

  @Override
  public GetEntitiesRequestWrapper<T> getWrappedRequest() {
    return this.wrappedRequest;
  }

  @Override
  public boolean isChangeSet() {
    // A read of an entity collection never belongs to a change set.
    return false;
  }

}
