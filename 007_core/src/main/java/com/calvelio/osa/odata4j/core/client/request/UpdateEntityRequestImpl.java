/*
 * Adapts an UpdateEntityRequestWrapper to UpdateEntityRequest: execute delegates to the wrapper,
 * getWrappedRequest exposes it, and isChangeSet always answers false.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;

/**
 * Implementation of UpdateEntityRequest.
 * 
 */
public class UpdateEntityRequestImpl<T> implements UpdateEntityRequest {

    private UpdateEntityRequestWrapper<T> wrappedRequest;

    public UpdateEntityRequestImpl(UpdateEntityRequestWrapper<T> updateEntityRequest) {
        this.wrappedRequest = updateEntityRequest;
    }

    public T execute() {
        wrappedRequest.execute();
        // The wrapper's outcome is not passed on, so callers always receive null.
        return null;
    }

    @Override
    public UpdateEntityRequestWrapper<T> getWrappedRequest() {
        return wrappedRequest;
    }

    public boolean isChangeSet() {
        return false;
    }
}
