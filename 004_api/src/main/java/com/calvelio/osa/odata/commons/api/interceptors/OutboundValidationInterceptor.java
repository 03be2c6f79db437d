/*
 * Validates outgoing messages. On a client context the outgoing message is the request, checked
 * when requestEnabled is set; otherwise it is the service's response, checked when responseEnabled
 * is set. process is synchronized because the inherited isClientContext field is written on every
 * call to a shared instance.
 */
package com.calvelio.osa.odata.commons.api.interceptors;

import com.calvelio.osa.odata.commons.api.utils.ClientContext;
import com.calvelio.osa.odata.commons.api.utils.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutboundValidationInterceptor extends ValidationInterceptor implements OutboundInterceptor {

    private static final Logger LOG = LoggerFactory.getLogger(OutboundValidationInterceptor.class);

    @Override
    public synchronized void process(Context context) {

        this.isClientContext = context instanceof ClientContext;
        boolean isClientRequest = isClientContext && requestEnabled;
        LOG.debug("Validate client outgoing message: " + isClientRequest);
        boolean isServiceResponse = !isClientContext && responseEnabled;
        LOG.debug("Validate service outgoing message: " + isServiceResponse);
        if (isClientRequest || isServiceResponse) {
            validate(context);
        }
    }

    @Override
    protected boolean getInbound() {
        // Tells the inherited validation that this instance handles outbound messages.
        return false;
    }

}
