package com.calvelio.osa.odata.commons.api.security;

import com.calvelio.osa.odata.commons.api.exception.AbstractExceptionFactory;
import com.calvelio.osa.odata.commons.api.interceptors.MessageInterceptorFactory;

/**
 * The interface to all the Commons factories.
 */
public interface FactoryProvider {

    /**
     * @return permission token factory
     */
    PermissionsTokenFactory getPermissionsTokenFactory();

    /**
     * @return security token factory
     */
    ODataSecurityTokenFactory getSecurityTokenFactory();

    /**
     * @return message interceptor factory
     */
    MessageInterceptorFactory getMessageInterceptorFactory();

    /**
     * @return exception factory
     */
    AbstractExceptionFactory getODataExceptionFactory();

}
