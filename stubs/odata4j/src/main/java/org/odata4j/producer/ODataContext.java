// Stand-in for the odata4j fork's org.odata4j.producer.ODataContext: what the host knows about the
// current request, handed to every producer call. Aspects are looked up by class (the JAX-RS
// UriInfo and HttpHeaders, the HTTP method, the batch part headers ...).
package org.odata4j.producer;

public interface ODataContext {

  /** The aspect registered under the given class, or null. */
  Object getContextAspect(Class<?> aspectClass);

  /** The headers of the request (of the batch part, inside a batch). */
  ODataHeadersContext getRequestHeadersContext();
}
