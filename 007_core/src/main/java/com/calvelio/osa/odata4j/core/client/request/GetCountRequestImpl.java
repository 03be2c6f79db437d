/*
 * Adapts a GetCountRequestWrapper to the GetCountRequest interface, forwarding execute to it and
 * exposing it through getWrappedRequest; isChangeSet returns false on every call.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.GetCountRequest;

public class GetCountRequestImpl implements GetCountRequest {

  private GetCountRequestWrapper wrappedRequest;
  
  public GetCountRequestImpl(GetCountRequestWrapper wrappedRequest) {
    this.wrappedRequest = wrappedRequest;
  }

  public int execute() {
    return this.wrappedRequest.execute();
  }

  @Override
  public GetCountRequestWrapper getWrappedRequest() {
    return this.wrappedRequest;
  }

  @Override
  public boolean isChangeSet() {
    return false;
  }

}
