/*
 * Abstract base joining the shared interceptor base with the inbound marker interface.
 */
package com.calvelio.osa.odata.commons.api.interceptors;

public abstract class AbstractInboundInterceptor extends AbstractInterceptor implements InboundInterceptor {

}
