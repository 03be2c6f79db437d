package com.calvelio.osa.odata.commons.api.interceptors;

/**
 * Interface to be implemented by outbound message interceptors. The {@link #process(com.calvelio.osa.odata.commons.api.utils.Context)} method
 * will be called for each outgoing message.
 */
public interface OutboundInterceptor extends ODataInterceptor {
}
