// Stand-in for the odata4j fork's org.odata4j.producer.ODataContextImpl: the context the host
// builds for each request (or batch part).
package org.odata4j.producer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

public class ODataContextImpl implements ODataContext {

  private final Map<Class<?>, Object> aspects = new LinkedHashMap<Class<?>, Object>();
  private ODataHeadersContext requestHeadersContext;

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Object getContextAspect(Class<?> aspectClass) {
    Object aspect = aspects.get(aspectClass);
    if (aspect == null) {
      // an aspect registered under its own class is also found through its interfaces
      for (Object candidate : aspects.values()) {
        if (aspectClass.isInstance(candidate)) {
          return candidate;
        }
      }
    }
    return aspect;
  }

  @Override
  public ODataHeadersContext getRequestHeadersContext() {
    return requestHeadersContext;
  }

  public static class Builder {

    private final ODataContextImpl context = new ODataContextImpl();

    /** Registers the aspect under its own class. */
    public Builder aspect(Object aspect) {
      if (aspect != null) {
        context.aspects.put(aspect.getClass(), aspect);
      }
      return this;
    }

    public Builder aspect(Class<?> aspectClass, Object aspect) {
      if (aspect != null) {
        context.aspects.put(aspectClass, aspect);
      }
      return this;
    }

    public Builder requestHeadersContext(ODataHeadersContext headersContext) {
      context.requestHeadersContext = headersContext;
      return this;
    }

    public Builder requestHeaders(final HttpHeaders httpHeaders) {
      context.requestHeadersContext = new HttpHeadersContext(httpHeaders);
      return this;
    }

    public ODataContextImpl build() {
      return context;
    }
  }

  private static class HttpHeadersContext implements ODataHeadersContext {

    private final HttpHeaders httpHeaders;

    HttpHeadersContext(HttpHeaders httpHeaders) {
      this.httpHeaders = httpHeaders;
    }

    @Override
    public Collection<String> getRequestHeaderFieldNames() {
      return httpHeaders == null ? Collections.<String>emptyList()
          : new ArrayList<String>(httpHeaders.getRequestHeaders().keySet());
    }

    @Override
    public String getRequestHeaderValue(String fieldName) {
      Collection<String> values = getRequestHeaderValues(fieldName);
      return values.isEmpty() ? null : values.iterator().next();
    }

    @Override
    public Collection<String> getRequestHeaderValues(String fieldName) {
      if (httpHeaders == null) {
        return Collections.emptyList();
      }
      for (Map.Entry<String, List<String>> entry : httpHeaders.getRequestHeaders().entrySet()) {
        if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(fieldName) && entry.getValue() != null) {
          return entry.getValue();
        }
      }
      return Collections.emptyList();
    }

    @Override
    public HttpHeaders getHeaders() {
      return httpHeaders;
    }
  }
}
