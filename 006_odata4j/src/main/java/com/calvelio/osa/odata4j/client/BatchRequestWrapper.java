/*
 * Decorates a BatchRequest so that message interceptors run around its execution, using the
 * factory provider and domain name fixed at construction. Each addRequest call is passed straight
 * to the wrapped request. Each one returns the wrapper rather than the wrapped result, so a
 * chained call such as addRequest(a).addRequest(b).execute() still goes through this class's
 * execute. With a null factory provider, execute is a plain delegation and no interceptors run.
 */
package com.calvelio.osa.odata4j.client;

import com.calvelio.osa.odata.commons.api.security.FactoryProvider;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.client.request.BatchRequest;
import com.calvelio.osa.odata.commons.core.client.request.ChangeSetRequest;
import com.calvelio.osa.odata.commons.core.client.request.CreateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.DeleteEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetCountRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntitiesRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetStreamRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationMediaRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.response.BatchResponse;

import java.util.List;

public class BatchRequestWrapper implements BatchRequest {

    /**
     * Holds the queued requests; this wrapper keeps no list of its own.
     */
    private final BatchRequest wrappedBatchRequest;
    private final FactoryProvider factoryProvider;
    private final String domainName;

    public BatchRequestWrapper(BatchRequest wrappedBatchRequest, FactoryProvider factoryProvider, String domainName) {
        this.wrappedBatchRequest = wrappedBatchRequest;
        this.factoryProvider = factoryProvider;
        this.domainName = domainName;
    }

    @Override
    public Object getWrappedRequest() {
        return wrappedBatchRequest.getWrappedRequest();
    }

    @Override
    public boolean isChangeSet() {
        return wrappedBatchRequest.isChangeSet();
    }

    @Override
    public BatchRequest addRequest(CreateEntityRequest request) {
        wrappedBatchRequest.addRequest(request);
        return this;
    }

    @Override
    public BatchRequest addRequest(UpdateEntityRequest request) {
        wrappedBatchRequest.addRequest(request);
        return this;
    }

    @Override
    public BatchRequest addRequest(DeleteEntityRequest request) {
        wrappedBatchRequest.addRequest(request);
        return this;
    }

    @Override
    public BatchRequest addRequest(GetEntityRequest<? extends AbstractEntity> request) {
        wrappedBatchRequest.addRequest(request);
        return this;
    }

    @Override
    public BatchRequest addRequest(GetEntitiesRequest<? extends AbstractEntity> request) {
        wrappedBatchRequest.addRequest(request);
        return this;
    }

    @Override
    public BatchRequest addRequest(OperationRequest request) {
        wrappedBatchRequest.addRequest(request);
        return this;
    }

    @Override
    public BatchRequest addRequest(OperationMediaRequest<MediaStreamWrapper> request) {
        wrappedBatchRequest.addRequest(request);
        return this;
    }

    @Override
    public BatchRequest addRequest(GetCountRequest request) {
        wrappedBatchRequest.addRequest(request);
        return this;
    }

    @Override
    public BatchRequest addRequest(ChangeSetRequest changeSetRequest) {
        wrappedBatchRequest.addRequest(changeSetRequest);
        return this;
    }

    @Override
    public BatchRequest addRequest(GetStreamRequest<?> request) {
        wrappedBatchRequest.addRequest(request);
        return this;
    }

    /**
     * Delegates with a null format; what null selects is decided by the wrapped request's execute.
     */
    public List<BatchResponse> execute() throws Exception {
        return execute(null);
    }

    @Override
    public List<BatchResponse> execute(ODataFormat format) throws Exception {
        // Outbound interceptors run once for the whole batch, as a POST against the domain name,
        // with null for the second argument. If they throw, the wrapped batch is never executed
        // and the finally block is not reached.
        if (factoryProvider != null) {
            Context.getClientContext().initFactoryProvider(factoryProvider);
            factoryProvider.getMessageInterceptorFactory().runOutboundInterceptors(Context.getClientContext(), null, domainName, ODataHttpMethod.POST);
        }
        try {
            return wrappedBatchRequest.execute(format);
        } finally {
            if (factoryProvider != null) {
                // The provider is set on the context again before the inbound pass. That pass
                // therefore gets this wrapper's provider, whatever the batch execution left in the
                // context.
                Context.getClientContext().initFactoryProvider(factoryProvider);
                factoryProvider.getMessageInterceptorFactory().runInboundInterceptors(Context.getClientContext(), null, domainName);
            }
        }
    }
}
