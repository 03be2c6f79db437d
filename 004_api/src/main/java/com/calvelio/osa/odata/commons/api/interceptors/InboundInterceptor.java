package com.calvelio.osa.odata.commons.api.interceptors;

/**
 * Interface to be implemented by incoming message interceptors. The {@link #process(com.calvelio.osa.odata.commons.api.utils.Context)} method
 * will be called for each incoming message.
 */
public interface InboundInterceptor extends ODataInterceptor {
}
