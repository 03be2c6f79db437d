/*
 * Ends the client tracing span on the inbound side. The span started and activated by the outbound
 * tracing interceptor is tagged with the request's URL, method and OData version. Its scope, kept
 * in Context, is then closed and the span finished. setTracer must be called before process.
 */
package com.calvelio.osa.odata.commons.api.interceptors;

import com.calvelio.osa.odata.commons.api.utils.Context;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.tag.Tags;

public class ClientTracingInboundInterceptor extends AbstractInterceptor implements InboundInterceptor {
    private Tracer tracer;

    public void setTracer(Tracer tracer) {
        this.tracer = tracer;
    }

    /*
    * Decorates the active span with tags from the context, then closes the
    * tracing scope stored for this thread and finishes the span.
    * */
    @Override
    public void process(Context context) {
        Span span = tracer.activeSpan();
        try {
            if (context != null && span != null) {
                decorateSpan(span, context);
            }
        } finally {
            Scope scope = Context.getTracingScope();
            if (scope != null) {
                scope.close();
            }
            if (span != null) {
                span.finish();
            }
        }
    }
    private void decorateSpan(Span span, Context context) {
        // With domainName "orders" the component tag reads "orders-odata-client"; String.valueOf
        // turns a missing URI or method into the text "null".
        span.setTag(Tags.COMPONENT, domainName + "-odata-client");
        span.setTag(Tags.HTTP_URL, String.valueOf(context.getUri()));
        span.setTag(Tags.HTTP_METHOD, String.valueOf(context.getHttpMethod()));
        if(context.getODataVersion() != null) {
            span.setTag("odata.version", context.getODataVersion().toString());
        }
    }
}
