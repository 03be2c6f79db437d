/*
 * Adapts a GetStreamRequestWrapper to the GetStreamRequest interface, exposing the wrapper through
 * getWrappedRequest and reporting false for isChangeSet.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.GetStreamRequest;

public class GetStreamRequestImpl<T> implements GetStreamRequest<T> {

  private GetStreamRequestWrapper<T> wrappedRequest;
  
  public GetStreamRequestImpl(GetStreamRequestWrapper<T> wrappedRequest) {
    this.wrappedRequest = wrappedRequest;
  }
  
  /**
   * Yields null on every call, because GetStreamRequestWrapper.execute returns null.
   */
  public T execute() {
    return this.wrappedRequest.execute();
  }

  @Override
  public GetStreamRequestWrapper<T> getWrappedRequest() {
    return this.wrappedRequest;
  }

  @Override
  public boolean isChangeSet() {
    return false;
  }
}
