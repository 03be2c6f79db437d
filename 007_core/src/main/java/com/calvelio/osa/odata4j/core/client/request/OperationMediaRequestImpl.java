/*
 * Adapts a FunctionRequestWrapper to the OperationMediaRequest interface typed by
 * MediaStreamWrapper. Its execute forwards to the wrapper's inherited function-call execute and
 * returns that Enumerable of OObject; getWrappedRequest exposes the wrapper, and isChangeSet
 * returns false.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.client.request.OperationMediaRequest;

import org.core4j.Enumerable;
import org.odata4j.core.OObject;

public class OperationMediaRequestImpl implements OperationMediaRequest<MediaStreamWrapper> {

  private FunctionRequestWrapper wrappedRequest;
  
  public OperationMediaRequestImpl(FunctionRequestWrapper wrappedRequest) {
    this.wrappedRequest = wrappedRequest;
  }

  public Enumerable<OObject> execute() {
    return this.wrappedRequest.execute();
  }

  @Override
  public FunctionRequestWrapper getWrappedRequest() {
    return this.wrappedRequest;
  }

  @Override
  public boolean isChangeSet() {
    return false;
  }

}
