/*
 * Checks the interceptor factory's run rules. Inbound interceptors are handed over as a Set, so
 * the run order comes from getOrder, lower first. An interceptor with a domain name runs only for
 * that domain, while one without runs for every domain. The validation interceptor refuses an
 * invalid entity with a BadRequestException built through the exception factory, whose toJson
 * gives "code message". The client tracing pair shares one MockTracer: the outbound run opens and
 * activates a span and injects its context into the client context's extra headers, and the
 * inbound run on the same context finishes it.
 */
package com.calvelio.osa.odata.commons.api.interceptors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.api.exception.AbstractExceptionFactory;
import com.calvelio.osa.odata.commons.api.exception.BadRequestException;
import com.calvelio.osa.odata.commons.api.utils.ClientContext;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MessageInterceptorFactoryTest {

    private final AbstractExceptionFactory exceptionFactory = new AbstractExceptionFactory() {
        @Override
        protected String toJson(AbstractFault data, int code, String message) {
            return code + " " + data.getMessage();
        }
    };
    private final MessageInterceptorFactory factory = new MessageInterceptorFactory(exceptionFactory);

    @AfterEach
    void clearContexts() {
        Context.clearAllContexts();
    }

    /**
     * Records each run as class simple name, order and HTTP method, e.g. "Auditing1:POST", so the
     * list shows both which interceptors ran and in what order.
     */
    static class Recording extends AbstractInboundInterceptor {
        final List<String> calls;

        Recording(List<String> calls, int order, String domainName) {
            this.calls = calls;
            setOrder(order);
            setDomainName(domainName);
        }

        @Override
        public void process(Context context) {
            calls.add(getClass().getSimpleName() + getOrder() + ":" + context.getHttpMethod());
        }
    }

    static class Auditing extends Recording {
        Auditing(List<String> calls, int order, String domainName) {
            super(calls, order, domainName);
        }
    }

    @Test
    void registeredInterceptorsRunInOrderForTheirDomain() {
        List<String> calls = new ArrayList<>();
        // Recording (order 2, no domain) runs for any domain, Auditing order 1 for "shop" runs,
        // and Auditing order 0 for "other" is skipped although its order is lowest, leaving
        // ["Auditing1:POST", "Recording2:POST"].
        factory.setInboundInterceptors(Set.of(new Recording(calls, 2, null), new Auditing(calls, 1, "shop"),
                new Auditing(calls, 0, "other")));

        factory.runInboundInterceptors(Context.getServiceContext(), null, "shop", ODataHttpMethod.POST);
        assertEquals(List.of("Auditing1:POST", "Recording2:POST"), calls);
    }

    static class Item extends ODataType {
        private static final long serialVersionUID = 1L;
        @NotNull
        String id;
        @NotNull
        String name;

        Item(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        protected Map<String, Object> getODataTypeAttributes() {
            return Map.of();
        }
    }

    @Test
    void validationRefusesInvalidEntityWith400() {
        InboundValidationInterceptor validation = new InboundValidationInterceptor();
        // Request validation is switched on and init called before the interceptor is registered.
        validation.setRequestEnabled(true);
        validation.init();
        factory.setInboundInterceptors(Set.of(validation));

        // a POST may leave the id out
        factory.runInboundInterceptors(Context.getServiceContext(), List.of(new Item(null, "pen")), "shop",
                ODataHttpMethod.POST);

        // Under PUT the null id is checked as well, so both nulls count and the inner error starts
        // "400 Validation errors count: [2]"; the full text is passed as the assertion message to
        // show it on failure.
        AbstractException e = assertThrows(AbstractException.class,
                () -> factory.runInboundInterceptors(Context.getServiceContext(), List.of(new Item(null, null)),
                        "shop", ODataHttpMethod.PUT));
        assertInstanceOf(BadRequestException.class, e);
        assertEquals("Server request validation error", e.getMessage());
        assertTrue(e.getInnerError().startsWith("400 Validation errors count: [2]"), e.getInnerError());
    }

    @Test
    void clientTracingOpensSpanAndInjectsItsHeaders() {
        // MockTracer keeps the active span and the finished spans in memory, so the test can read
        // both.
        MockTracer tracer = new MockTracer();
        ClientTracingOutboundInterceptor outbound = new ClientTracingOutboundInterceptor();
        outbound.setTracer(tracer);
        outbound.setDomainName("shop");
        ClientTracingInboundInterceptor inbound = new ClientTracingInboundInterceptor();
        inbound.setTracer(tracer);
        inbound.setDomainName("shop");
        factory.setOutboundInterceptors(Set.of(outbound));
        factory.setInboundInterceptors(Set.of(inbound));

        ClientContext context = Context.getClientContext();
        factory.runOutboundInterceptors(context, null, "shop", ODataHttpMethod.GET);
        assertNotNull(tracer.activeSpan());
        // Extracting from the extra headers yields the injected context; its trace and span ids
        // are compared later with the finished span.
        MockSpan.MockContext injected = (MockSpan.MockContext) tracer.extract(Format.Builtin.HTTP_HEADERS,
                new TextMapAdapter(context.getExtraHeaders()));

        // The inbound run closes the span: its operation name and component come from the domain
        // "shop", the http.method tag holds the outbound run's GET, and no span is active
        // afterwards.
        factory.runInboundInterceptors(context, null, "shop");
        MockSpan span = tracer.finishedSpans().get(0);
        assertEquals("shop-client", span.operationName());
        assertEquals("shop-odata-client", span.tags().get("component"));
        assertEquals("GET", span.tags().get("http.method"));
        assertEquals(span.context().traceId(), injected.traceId());
        assertEquals(span.context().spanId(), injected.spanId());
        assertNull(tracer.activeSpan());
    }
}
