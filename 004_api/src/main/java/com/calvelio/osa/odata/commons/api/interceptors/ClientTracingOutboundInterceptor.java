/*
 * Starts a client tracing span for each outgoing call, named after the domain, activates it, and
 * keeps the scope in Context so the inbound tracing interceptor can later close it and finish the
 * span.
 */
package com.calvelio.osa.odata.commons.api.interceptors;

import com.calvelio.osa.odata.commons.api.utils.Context;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;

import java.util.HashMap;
import java.util.Map;

public class ClientTracingOutboundInterceptor extends AbstractInterceptor implements OutboundInterceptor {

    private Tracer tracer;

    public void setTracer(Tracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public void process(Context context) {
        Span span = tracer.buildSpan(domainName + "-client").start();
        Scope scope = tracer.scopeManager().activate(span);
        // Without this the inbound side finds no scope to close.
        Context.setTracingScopeThreadLocal(scope);

        Map<String, String> headers = new HashMap<>();
        TextMapAdapter adapter = new TextMapAdapter(headers);
        // Injects the span context as HTTP headers into a temporary map, then copies them into the
        // request's extra headers so the called service can continue the trace.
        tracer.inject(span.context(), Format.Builtin.HTTP_HEADERS, adapter);
        context.getExtraHeaders().putAll(headers);
    }
}
