// Stand-in for the odata4j fork's org.odata4j.producer.resources.BaseResource: 0.7.0's base of the
// JAX-RS resources (request entities, media-link entries), plus the service base URL as a client
// behind a proxy sees it (X-Forwarded-* headers, those of a batch part first).
package org.odata4j.producer.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.odata4j.core.ODataConstants;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.exceptions.NotImplementedException;
import org.odata4j.format.Entry;
import org.odata4j.format.FormatParser;
import org.odata4j.format.FormatParserFactory;
import org.odata4j.format.Settings;
import org.odata4j.internal.InternalUtil;
import org.odata4j.producer.ODataContext;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.OMediaLinkExtension;
import org.odata4j.producer.OMediaLinkExtensions;

public abstract class BaseResource {

  public static final String X_FORWARDED_HOST = "X-Forwarded-Host";
  public static final String X_FORWARDED_PROTO = "X-Forwarded-Proto";
  public static final String X_FORWARDED_PORT = "X-Forwarded-Port";
  public static final String X_FORWARDED_PREFIX = "X-Forwarded-Prefix";
  public static final String X_FORWARDED_CONTEXTPATH = "X-Forwarded-ContextPath";

  /**
   * The service base URL ending with "/": the request's base URI, with scheme, host, port and path
   * replaced by the X-Forwarded-Proto, -Host, -Port and -ContextPath headers and the path prefixed by
   * X-Forwarded-Prefix. Headers of the batch part (bodyPartHeaders) win over the request's.
   */
  public static String getForwardedBaseUrl(HttpHeaders httpHeaders, MultivaluedMap<String, String> bodyPartHeaders, UriInfo uriInfo) {
    URI base = uriInfo.getBaseUri();
    String host = header(X_FORWARDED_HOST, httpHeaders, bodyPartHeaders);
    String proto = header(X_FORWARDED_PROTO, httpHeaders, bodyPartHeaders);
    String port = header(X_FORWARDED_PORT, httpHeaders, bodyPartHeaders);
    String prefix = header(X_FORWARDED_PREFIX, httpHeaders, bodyPartHeaders);
    String contextPath = header(X_FORWARDED_CONTEXTPATH, httpHeaders, bodyPartHeaders);
    if (host == null && proto == null && port == null && prefix == null && contextPath == null) {
      String url = base.toString();
      return url.endsWith("/") ? url : url + "/";
    }
    String scheme = proto != null ? proto : base.getScheme();
    String authority = host != null ? host : base.getHost();
    if (!authority.contains(":")) {
      String portValue = port != null ? port : host == null && base.getPort() > 0 ? String.valueOf(base.getPort()) : null;
      boolean defaultPort = portValue == null || ("http".equals(scheme) && "80".equals(portValue))
          || ("https".equals(scheme) && "443".equals(portValue));
      if (!defaultPort) {
        authority += ":" + portValue;
      }
    }
    String path = contextPath != null ? contextPath : base.getRawPath();
    if (prefix != null) {
      path = trimSlashes(prefix, true) + "/" + trimSlashes(path, false);
    }
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    if (!path.endsWith("/")) {
      path += "/";
    }
    return scheme + "://" + authority + path;
  }

  private static String trimSlashes(String s, boolean keepLeading) {
    String result = s;
    while (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    while (!keepLeading && result.startsWith("/")) {
      result = result.substring(1);
    }
    return result;
  }

  /** The first value of the header (first of a comma-separated list), part headers first. */
  private static String header(String name, HttpHeaders httpHeaders, MultivaluedMap<String, String> bodyPartHeaders) {
    String value = first(name, bodyPartHeaders);
    if (value == null && httpHeaders != null) {
      value = first(name, httpHeaders.getRequestHeaders());
    }
    if (value != null && value.contains(",")) {
      value = value.substring(0, value.indexOf(',')).trim();
    }
    return value == null || value.trim().isEmpty() ? null : value.trim();
  }

  private static String first(String name, MultivaluedMap<String, String> headers) {
    if (headers == null) {
      return null;
    }
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      if (name.equalsIgnoreCase(header.getKey()) && header.getValue() != null && !header.getValue().isEmpty()) {
        return header.getValue().get(0);
      }
    }
    return null;
  }

  protected OEntity getRequestEntity(HttpHeaders httpHeaders, UriInfo uriInfo, String payload, EdmDataServices metadata,
      String entitySetName, OEntityKey entityKey) {
    ODataVersion version = InternalUtil.getDataServiceVersion(httpHeaders.getRequestHeaders().getFirst(ODataConstants.Headers.DATA_SERVICE_VERSION));
    FormatParser<Entry> parser = FormatParserFactory.getParser(Entry.class, httpHeaders.getMediaType(),
        new Settings(version, metadata, entitySetName, entityKey, null, false));
    return parser.parse(new StringReader(payload)).getEntity();
  }

  protected OEntity getRequestEntity(HttpHeaders httpHeaders, UriInfo uriInfo, InputStream payload, EdmDataServices metadata,
      String entitySetName, OEntityKey entityKey) throws UnsupportedEncodingException {
    ODataVersion version = InternalUtil.getDataServiceVersion(httpHeaders.getRequestHeaders().getFirst(ODataConstants.Headers.DATA_SERVICE_VERSION));
    FormatParser<Entry> parser = FormatParserFactory.getParser(Entry.class, httpHeaders.getMediaType(),
        new Settings(version, metadata, entitySetName, entityKey, null, false));
    String charset = httpHeaders.getMediaType().getParameters().get("charset");
    if (charset == null) {
      charset = ODataConstants.Charsets.Upper.ISO_8859_1;
    }
    return parser.parse(new BufferedReader(new InputStreamReader(payload, charset))).getEntity();
  }

  /** The producer's media-link extension, made for the request context. */
  protected OMediaLinkExtension getMediaLinkExtension(HttpHeaders httpHeaders, UriInfo uriInfo, EdmEntitySet entitySet,
      ODataProducer producer, ODataContext context) {
    OMediaLinkExtensions extensions = producer.findExtension(OMediaLinkExtensions.class);
    if (extensions == null) {
      throw new NotImplementedException();
    }
    return extensions.create(context);
  }

  protected OMediaLinkExtension getMediaLinkExtension(HttpHeaders httpHeaders, UriInfo uriInfo, EdmEntitySet entitySet,
      ODataProducer producer) {
    return getMediaLinkExtension(httpHeaders, uriInfo, entitySet, producer, null);
  }

  /** Creates (key null) or updates the media-link entry and writes the payload as its media resource. */
  protected OEntity createOrUpdateMediaLinkEntry(HttpHeaders httpHeaders, UriInfo uriInfo, EdmEntitySet entitySet,
      ODataProducer producer, InputStream payload, OEntityKey key) throws IOException {
    OMediaLinkExtension extension = getMediaLinkExtension(httpHeaders, uriInfo, entitySet, producer);
    OEntity mle = key == null
        ? extension.createMediaLinkEntry(entitySet, httpHeaders)
        : extension.getMediaLinkEntryForUpdateOrDelete(entitySet, key, httpHeaders);
    OutputStream out = key == null
        ? extension.getOutputStreamForMediaLinkEntryCreate(mle, null, null)
        : extension.getOutputStreamForMediaLinkEntryUpdate(mle, null, null);
    try {
      InternalUtil.copyInputToOutput(payload, out);
    } finally {
      out.close();
    }
    return extension.updateMediaLinkEntry(mle, out);
  }
}
