// Stand-in for the odata4j fork's headers of a $batch operation: the JAX-RS HttpHeaders view of the
// headers written in one part of a multipart $batch body.
package org.odata4j.producer.resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

public class PartHttpHeaders implements HttpHeaders {

  private final HeaderMap headers;

  public PartHttpHeaders(HeaderMap headers) {
    this.headers = headers;
  }

  @Override
  public List<String> getRequestHeader(String name) {
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      if (header.getKey().equalsIgnoreCase(name)) {
        return header.getValue();
      }
    }
    return null;
  }

  @Override
  public String getHeaderString(String name) {
    List<String> values = getRequestHeader(name);
    return values == null ? null : String.join(",", values);
  }

  @Override
  public MultivaluedMap<String, String> getRequestHeaders() {
    return headers;
  }

  /** The Accept header's media types, most preferred first; any type when there is none. */
  @Override
  public List<MediaType> getAcceptableMediaTypes() {
    String accept = getHeaderString(ACCEPT);
    if (accept == null || accept.trim().isEmpty()) {
      return Collections.singletonList(MediaType.WILDCARD_TYPE);
    }
    // Types keep their header order and q values are not used for sorting, unlike the JAX-RS
    // contract, which sorts by quality.
    List<MediaType> types = new ArrayList<MediaType>();
    for (String type : accept.split(",")) {
      if (!type.trim().isEmpty()) {
        types.add(MediaType.valueOf(type.trim()));
      }
    }
    return types;
  }

  @Override
  public List<Locale> getAcceptableLanguages() {
    // Ignores Accept-Language, unlike JAX-RS, which returns the header's languages, or a wildcard
    // locale when none is given.
    return Collections.singletonList(Locale.getDefault());
  }

  @Override
  public MediaType getMediaType() {
    String type = getHeaderString(CONTENT_TYPE);
    return type == null ? null : MediaType.valueOf(type);
  }

  @Override
  public Locale getLanguage() {
    return null;
  }

  @Override
  public Map<String, Cookie> getCookies() {
    return Collections.emptyMap();
  }

  @Override
  public Date getDate() {
    return null;
  }

  @Override
  public int getLength() {
    String length = getHeaderString(CONTENT_LENGTH);
    return length == null ? -1 : Integer.parseInt(length.trim());
  }
}
