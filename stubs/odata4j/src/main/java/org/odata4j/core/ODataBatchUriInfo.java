// Stand-in for the odata4j fork's org.odata4j.core.ODataBatchUriInfo: the UriInfo of one operation
// of a $batch request (the part's request line resolved against the service root), which no JAX-RS
// resource matched. It has no matched resources and no path parameters.
package org.odata4j.core;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

public class ODataBatchUriInfo implements UriInfo {

  private final URI baseUri;
  private final URI requestUri;

  /**
   * @param baseUri the service root, ending with "/"
   * @param requestUri the operation's URI; a relative one is resolved against baseUri
   */
  public ODataBatchUriInfo(URI baseUri, URI requestUri) {
    this.baseUri = baseUri;
    this.requestUri = requestUri.isAbsolute() ? requestUri : baseUri.resolve(requestUri);
  }

  @Override
  public String getPath() {
    return getPath(true);
  }

  @Override
  public String getPath(boolean decode) {
    String base = decode ? baseUri.getPath() : baseUri.getRawPath();
    String path = decode ? requestUri.getPath() : requestUri.getRawPath();
    if (path == null) {
      return "";
    }
    return base != null && path.startsWith(base) ? path.substring(base.length()) : path;
  }

  @Override
  public List<PathSegment> getPathSegments() {
    return getPathSegments(true);
  }

  @Override
  public List<PathSegment> getPathSegments(boolean decode) {
    List<PathSegment> segments = new ArrayList<PathSegment>();
    for (final String segment : getPath(decode).split("/")) {
      if (segment.isEmpty()) {
        continue;
      }
      segments.add(new PathSegment() {
        @Override
        public String getPath() {
          return segment;
        }

        @Override
        public MultivaluedMap<String, String> getMatrixParameters() {
          return new MultivaluedHashMap<String, String>();
        }
      });
    }
    return segments;
  }

  @Override
  public URI getRequestUri() {
    return requestUri;
  }

  @Override
  public UriBuilder getRequestUriBuilder() {
    return UriBuilder.fromUri(requestUri);
  }

  /** The request URI without its query (only the path when the URIs are relative). */
  @Override
  public URI getAbsolutePath() {
    String path = requestUri.getRawPath() == null ? "" : requestUri.getRawPath();
    return requestUri.isAbsolute() ? URI.create(requestUri.getScheme() + "://" + requestUri.getRawAuthority() + path) : URI.create(path);
  }

  @Override
  public UriBuilder getAbsolutePathBuilder() {
    return UriBuilder.fromUri(getAbsolutePath());
  }

  @Override
  public URI getBaseUri() {
    return baseUri;
  }

  @Override
  public UriBuilder getBaseUriBuilder() {
    return UriBuilder.fromUri(baseUri);
  }

  @Override
  public MultivaluedMap<String, String> getPathParameters() {
    return new MultivaluedHashMap<String, String>();
  }

  @Override
  public MultivaluedMap<String, String> getPathParameters(boolean decode) {
    return new MultivaluedHashMap<String, String>();
  }

  @Override
  public MultivaluedMap<String, String> getQueryParameters() {
    return getQueryParameters(true);
  }

  @Override
  public MultivaluedMap<String, String> getQueryParameters(boolean decode) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<String, String>();
    String query = requestUri.getRawQuery();
    if (query == null || query.isEmpty()) {
      return params;
    }
    for (String pair : query.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      params.add(decode ? decode(name) : name, decode ? decode(value) : value);
    }
    return params;
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public List<String> getMatchedURIs() {
    return Collections.emptyList();
  }

  @Override
  public List<String> getMatchedURIs(boolean decode) {
    return Collections.emptyList();
  }

  @Override
  public List<Object> getMatchedResources() {
    return Collections.emptyList();
  }

  @Override
  public URI resolve(URI uri) {
    return baseUri.resolve(uri);
  }

  @Override
  public URI relativize(URI uri) {
    URI absolute = uri.isAbsolute() ? uri : requestUri.resolve(uri);
    return requestUri.relativize(absolute);
  }

  @Override
  public String toString() {
    return requestUri.toString();
  }
}
