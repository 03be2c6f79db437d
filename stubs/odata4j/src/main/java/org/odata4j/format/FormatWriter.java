// Stand-in for the odata4j fork's org.odata4j.format.FormatWriter: 0.7.0's writer plus the write
// that takes the service base URL when there is no UriInfo (batch parts, errors, client payloads).
package org.odata4j.format;

import java.io.Writer;
import java.net.URI;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.ODataBatchUriInfo;

public interface FormatWriter<T> {

  void write(UriInfo uriInfo, Writer w, T target);

  String getContentType();

  /**
   * Writes with the given UriInfo, or, when it is null, with one for the base URL; without a base
   * URL the URIs written are relative (entity ids like "People('7')").
   */
  default void write(UriInfo uriInfo, String baseUrl, Writer w, T target) {
    UriInfo info = uriInfo;
    if (info == null) {
      URI base = URI.create(baseUrl == null || baseUrl.isEmpty() ? "" : baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
      info = new ODataBatchUriInfo(base, base);
    }
    write(info, w, target);
  }
}
