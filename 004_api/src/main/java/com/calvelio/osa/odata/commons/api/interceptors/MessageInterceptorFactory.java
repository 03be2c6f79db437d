/*
 * Holds the inbound and outbound interceptors in sorted sets and runs them against a request
 * context, in comparator order, for a given domain. Interceptors arrive through the autowired
 * setters, which hand each one the factory's exception factory. The public run methods first put
 * the entries, and optionally the HTTP method, on the context and then call each matching
 * interceptor's process in turn. Domain-specific interceptors run only for their own domain,
 * compared ignoring case.
 */
package com.calvelio.osa.odata.commons.api.interceptors;

import com.calvelio.osa.odata.commons.api.exception.AbstractExceptionFactory;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;

public class MessageInterceptorFactory {
    /**
     * The comparator also decides identity: when it rates two interceptors equal, the set keeps
     * only the first one added and drops the later one.
     */
    private Set<InboundInterceptor> inboundInterceptors = new TreeSet<>(new InterceptorComparator());
    private Set<OutboundInterceptor> outboundInterceptors = new TreeSet<>(new InterceptorComparator());
    private AbstractExceptionFactory exceptionFactory;

    public MessageInterceptorFactory(AbstractExceptionFactory exceptionFactory) {
        this.exceptionFactory = exceptionFactory;
    }

    /**
     * Returns the live sorted set, not a copy.
     */
    public Set<InboundInterceptor> getInboundInterceptors() {
        return inboundInterceptors;
    }

    public Set<OutboundInterceptor> getOutboundInterceptors() {
        return outboundInterceptors;
    }

    /**
     * Spring passes every bean of this type and skips the call when there is none; entries are
     * added to what the set already holds rather than replacing it.
     */
    @Autowired(required = false)
    public void setInboundInterceptors(Set<InboundInterceptor> inboundInterceptors) {
        for (InboundInterceptor interceptor : inboundInterceptors) {
            interceptor.setExceptionFactory(exceptionFactory);
            this.inboundInterceptors.add(interceptor);
        }
    }

    @Autowired(required = false)
    public void setOutboundInterceptors(Set<OutboundInterceptor> outboundInterceptors) {
        for (OutboundInterceptor interceptor : outboundInterceptors) {
            interceptor.setExceptionFactory(exceptionFactory);
            this.outboundInterceptors.add(interceptor);
        }
    }

    private final class InterceptorComparator implements Comparator<ODataInterceptor> {

        @Override
        public int compare(ODataInterceptor o1, ODataInterceptor o2) {
            Integer order1 = o1.getOrder();
            Integer order2 = o2.getOrder();
            if (order1 != null && order2 != null && !order1.equals(order2)) {
                return order1.compareTo(order2);
            }
            if (o1.getClass() == o2.getClass()) {
                if (o1.isDomainSpecific()) {
                    return o2.isDomainSpecific() ? o1.getDomainName().compareToIgnoreCase(o2.getDomainName()) : -1;
                }
                return o2.isDomainSpecific() ? 1 : 0;
            } else {
                return o1.getClass().getName().compareTo(o2.getClass().getName());
            }
        }

    }

    public void setExceptionFactory(AbstractExceptionFactory exceptionFactory) {
        this.exceptionFactory = exceptionFactory;
    }

    public AbstractExceptionFactory getExceptionFactory() {
        return exceptionFactory;
    }

    private void runOutboundInterceptors(Context context, String domainName) {
        for (ODataInterceptor interceptor : this.outboundInterceptors) {
            // A domain-specific interceptor for domain "Orders" runs for "orders" but is skipped
            // for "billing"; non-specific interceptors always run.
            if (interceptor.isDomainSpecific() && !interceptor.getDomainName().equalsIgnoreCase(domainName)) {
                continue;
            }
            // Locking the interceptor makes one instance handle one context at a time across
            // threads; the exception factory is reapplied on each run so a later
            // setExceptionFactory reaches every interceptor.
            synchronized (interceptor) {
                interceptor.setExceptionFactory(getExceptionFactory());
                interceptor.process(context);
            }
        }
    }

    private void runInboundInterceptors(Context context, String domainName) {
        for (ODataInterceptor interceptor : this.inboundInterceptors) {
            if (interceptor.isDomainSpecific() && !interceptor.getDomainName().equalsIgnoreCase(domainName)) {
                continue;
            }
            synchronized (interceptor) {
                interceptor.setExceptionFactory(getExceptionFactory());
                interceptor.process(context);
            }
        }
    }

    /**
     * Entries are set on the context before any interceptor runs so each can read them; this
     * overload leaves the context's HTTP method as it was.
     */
    public void runOutboundInterceptors(Context context, List<? extends ODataType> osaEntries, String domainName) {
        context.setOsaEntries(osaEntries);
        this.runOutboundInterceptors(context, domainName);
    }

    /**
     * Also stores the HTTP method, which interceptors such as the inbound tracing one read from
     * the context.
     */
    public void runInboundInterceptors(Context context, List<? extends ODataType> osaEntries, String domainName, ODataHttpMethod httpMethod) {
        context.setOsaEntries(osaEntries);
        context.setHttpMethod(httpMethod);
        this.runInboundInterceptors(context, domainName);
    }

    public void runOutboundInterceptors(Context context, List<? extends ODataType> osaEntries, String domainName, ODataHttpMethod httpMethod) {
        context.setOsaEntries(osaEntries);
        context.setHttpMethod(httpMethod);
        this.runOutboundInterceptors(context, domainName);
    }

    public void runInboundInterceptors(Context context, List<? extends ODataType> osaEntries, String domainName) {
        context.setOsaEntries(osaEntries);
        this.runInboundInterceptors(context, domainName);
    }

}
