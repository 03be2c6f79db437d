/*
 * Adapts a FunctionRequestWrapper to OperationRequest: execute hands back the wrapper's OObject
 * results unchanged, getWrappedRequest exposes the wrapper, and isChangeSet always answers false.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;

import org.core4j.Enumerable;
import org.odata4j.core.OObject;

/**
 * Implementation of OperationRequest.
 * 
 */
public class OperationRequestImpl<T> implements OperationRequest {

    private FunctionRequestWrapper wrappedRequest;

    public OperationRequestImpl(FunctionRequestWrapper operationRequest) {
        this.wrappedRequest = operationRequest;
    }

    public Enumerable<OObject> execute() {
        return wrappedRequest.execute();
    }

    @Override
    public FunctionRequestWrapper getWrappedRequest() {
        return wrappedRequest;
    }

    public boolean isChangeSet() {
        return false;
    }
}
