package com.calvelio.osa.odata.commons.api.interceptors;

import com.calvelio.osa.odata.commons.api.exception.AbstractExceptionFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class of the message interceptors: keeps the order, the shared exception factory and the
 * domain name. An interceptor with a domain name runs only for that domain.
 */
public abstract class AbstractInterceptor implements ODataInterceptor {

    protected String domainName;
    protected AbstractExceptionFactory exceptionFactory;
    private Integer order;

    @Override
    public void setOrder(Integer order) {
        this.order = order;
    }

    @Override
    public Integer getOrder() {
        return order;
    }

    @Override
    public void setExceptionFactory(AbstractExceptionFactory exceptionFactory) {
        this.exceptionFactory = exceptionFactory;
    }

    @Override
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    @Override
    public String getDomainName() {
        return domainName;
    }

    @Override
    public boolean isDomainSpecific() {
        return StringUtils.isNotBlank(domainName);
    }
}
