package com.calvelio.osa.odata.commons.api.interceptors;

import com.calvelio.osa.odata.commons.api.exception.AbstractExceptionFactory;
import com.calvelio.osa.odata.commons.api.utils.Context;

/**
 * Base interface to be implemented by interceptors. The {@link #process(com.calvelio.osa.odata.commons.api.utils.Context)} method
 * will be called for each incoming/outgoing message.
 */
public interface ODataInterceptor {

    /**
     * Method to be implemented for message processing.
     * @param context The context of the REST request or response
     */
    void process(Context context);

    /**
     * Defines the order of execution among DataInterceptors
     *
     * @param order The order of execution among DataInterceptors
     */
    void setOrder(Integer order);

    /**
     * @return The order of execution among DataInterceptors
     */
    Integer getOrder();

    /**
     * Defines the specific exception factory of the domain.
     * @param exceptionFactory The exception factory that will be shared by several components in the execution
     */
    void setExceptionFactory(AbstractExceptionFactory exceptionFactory);

    /**
     * Defines a selector for the data interceptor to be included or not
     * in the execution flows.
     * @param domainName the domain name
     */
    void setDomainName(String domainName);

    /**
     * @return The value set in the variable domainName.
     */
    String getDomainName();

    /**
     * Controls if execution is specific to a domain or not. If so, the service will filter by the value set in the variable domainName.
     * @return true if data interceptor class is domain specific
     */
    boolean isDomainSpecific();

}
