/*
 * Validates incoming messages. On a client context the incoming message is the response, checked
 * when responseEnabled is set; otherwise it is a service request, checked when requestEnabled is
 * set. process is synchronized because the inherited isClientContext field is written on every
 * call to a shared instance.
 */
package com.calvelio.osa.odata.commons.api.interceptors;

import com.calvelio.osa.odata.commons.api.utils.ClientContext;
import com.calvelio.osa.odata.commons.api.utils.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InboundValidationInterceptor extends ValidationInterceptor implements InboundInterceptor {

    private static final Logger LOG = LoggerFactory.getLogger(InboundValidationInterceptor.class);

    @Override
    public synchronized void process(Context context) {

        isClientContext = context instanceof ClientContext;
        boolean isClientResponse = isClientContext && responseEnabled;
        LOG.debug("Validate client incoming message: " + isClientResponse);
        boolean isServiceRequest = !isClientContext && requestEnabled;
        LOG.debug("Validate service incoming message: " + isServiceRequest);
        if (isClientResponse || isServiceRequest) {
            validate(context);
        }
    }

    @Override
    protected boolean getInbound() {
        // Tells the inherited validation that this instance handles inbound messages.
        return true;
    }

}
