/*
 * Plain holder behind the FactoryProvider interface for the four factories: permissions tokens,
 * security tokens, message interceptors and exceptions. Each factory is set through its setter and
 * returned unchanged by its getter, with no defaults, so a getter returns null until its setter
 * has been called. Nothing is checked or built here, so configuring the provider fully before use
 * is up to its caller.
 */
package com.calvelio.osa.odata.commons.api.security;

import com.calvelio.osa.odata.commons.api.exception.AbstractExceptionFactory;
import com.calvelio.osa.odata.commons.api.interceptors.MessageInterceptorFactory;

public class DefaultFactoryProvider implements FactoryProvider {

    private PermissionsTokenFactory permissionsTokenFactory;
    private ODataSecurityTokenFactory securityTokenFactory;
    private MessageInterceptorFactory messageInterceptorFactory;
    private AbstractExceptionFactory exceptionFactory;

    @Override
    public PermissionsTokenFactory getPermissionsTokenFactory() {
        return permissionsTokenFactory;
    }

    @Override
    public ODataSecurityTokenFactory getSecurityTokenFactory() {
        return securityTokenFactory;
    }

    @Override
    public MessageInterceptorFactory getMessageInterceptorFactory() {
        return messageInterceptorFactory;
    }

    @Override
    public AbstractExceptionFactory getODataExceptionFactory() {
        return exceptionFactory;
    }

    public void setPermissionsTokenFactory(final PermissionsTokenFactory permissionsTokenFactory) {
        this.permissionsTokenFactory = permissionsTokenFactory;
    }

    public void setSecurityTokenFactory(final ODataSecurityTokenFactory securityTokenFactory) {
        this.securityTokenFactory = securityTokenFactory;
    }

    public void setMessageInterceptorFactory(final MessageInterceptorFactory messageInterceptorFactory) {
        this.messageInterceptorFactory = messageInterceptorFactory;
    }

    /**
     * The setter name differs from the field name, so under JavaBeans naming the property to
     * configure is ODataExceptionFactory and not exceptionFactory.
     */
    public void setODataExceptionFactory(AbstractExceptionFactory exceptionFactory) {
        this.exceptionFactory = exceptionFactory;
    }
}
