/*
 * Abstract base joining the shared interceptor base with the outbound marker interface.
 */
package com.calvelio.osa.odata.commons.api.interceptors;

public abstract class AbstractOutboundInterceptor extends AbstractInterceptor implements OutboundInterceptor {

}
