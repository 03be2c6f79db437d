/*
 * Builds and writes log text for client calls from values the caller passes in, not from a CXF
 * message. logRequest and logResponse write a multi-line block with a masked payload when debug is
 * enabled, or a one-line summary when only info is. Both formats list headers through the same
 * filter: it keeps only the included headers when any are set, and otherwise drops the excluded
 * ones. Payload masking goes through a helper that the constructor loads with the excluded
 * property names.
 */
package com.calvelio.osa.commons.interceptors.client;

import com.calvelio.osa.commons.utils.MaskPropertiesHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsaLoggingInterceptor {

  private static final Logger LOG = LoggerFactory.getLogger(OsaLoggingInterceptor.class);

  /**
   * Each debug block starts with one of these markers, and every line in the block ends with CRLF.
   */
  private static final String OUTBOUND_PARAM = "CLIENT REQ_OUT\r\n";
  private static final String INBOUND_PARAM = "CLIENT REQ_IN\r\n";

  private final Set<String> includeHeaders;
  private final Set<String> excludeHeaders;

  protected final MaskPropertiesHelper maskPropertiesHelper = new MaskPropertiesHelper();

  /**
   * The header sets are stored as passed, not copied, so later changes made by the caller affect
   * filtering. The property names are used only by the masking helper.
   */
  public OsaLoggingInterceptor(final Set<String> includeHeaders, final Set<String> excludeHeaders, final Set<String> excludeProperties) {
    this.includeHeaders = includeHeaders;
    this.excludeHeaders = excludeHeaders;
    maskPropertiesHelper.addSensitiveElementNames(excludeProperties);
  }

  /**
   * Debug takes precedence over info. The debug block adds the ID, content type and masked
   * payload, while the info line carries only the method, address and headers.
   */
  public void logRequest(final String id, final String entity, final Map<String, String> headers, final String contentType, final String address, final String httpMethod) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(getDebugLoggingOutMessage(id, entity, headers, contentType, address, httpMethod));
    }
    else if (LOG.isInfoEnabled()) {
      LOG.info(getInfoLoggingOutMessage(headers, address, httpMethod));
    }
  }

  public void logResponse(final String id, final String entity, final Map<String, String> headers, final String contentType, final String address, final int responseCode) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(getDebugLoggingInMessage(id, entity, headers, contentType, address, String.valueOf(responseCode)));
    }
    else if (LOG.isInfoEnabled()) {
      LOG.info(getInfoLoggingInMessage(headers, address, String.valueOf(responseCode)));
    }
  }

  private String getDebugLoggingOutMessage(final String id, final String entity, final Map<String, String> headers, final String contentType, final String address, final String httpMethod) {
    StringBuilder result = new StringBuilder();
    result.append(OUTBOUND_PARAM);
    write(result, "ID", id);
    write(result, "Address", address);
    write(result, "HttpMethod", httpMethod);
    write(result, "Content-Type", contentType);
    write(result, "Headers", "{" + headersToString(headers) + "}");
    // A null or empty entity leaves out the Payload line, so masking is never attempted on it.
    if (entity != null && !entity.isEmpty()) {
      write(result, "Payload", maskProperties(entity));
    }
    return result.toString();
  }

  private String getDebugLoggingInMessage(final String id, final String entity, final Map<String, String> headers, final String contentType, final String address, final String responseCode) {
    StringBuilder result = new StringBuilder();
    result.append(INBOUND_PARAM);
    write(result, "ID", id);
    write(result, "Address", address);
    write(result, "Content-Type", contentType);
    write(result, "ResponseCode", String.valueOf(responseCode));
    write(result, "Headers", "{" + headersToString(headers) + "}");
    if (entity != null && !entity.isEmpty()) {
      write(result, "Payload", maskProperties(entity));
    }
    return result.toString();
  }

  /**
   * Example: method GET, address /orders and header Accept=json give "HttpMethod: GET, Address:
   * /orders, Headers: Accept=[json]".
   */
  private String getInfoLoggingOutMessage(final Map<String, String> headers, final String address, final String httpMethod) {
    StringBuilder result = new StringBuilder();
    result.append("HttpMethod").append(": ").append(httpMethod).append(", ")
          .append("Address").append(": ").append(address).append(", ")
          .append("Headers").append(": ").append(headersToString(headers));
    return result.toString();
  }

  private String getInfoLoggingInMessage(final Map<String, String> headers, final String address, final String responseCode) {
    StringBuilder result = new StringBuilder();
    result.append("ResponseCode").append(": ").append(responseCode).append(", ")
          .append("Address").append(": ").append(address).append(", ")
          .append("Headers").append(": ").append(headersToString(headers));
    return result.toString();
  }

  /**
   * A null value skips the whole line, so a null content type produces no Content-Type line at all
   * rather than the text null.
   */
  private void write(final StringBuilder b, final String key, final String value) {
    if (value != null) {
      b.append("    ").append(key).append(": ").append(value).append("\r\n");
    }
  }

  private String maskProperties(final String originalLogString) {
    return maskPropertiesHelper.maskSensitiveElements(originalLogString);
  }

  /**
   * Entries are joined as key=[value] with "; " between them and no trailing separator. A null or
   * empty map gives an empty string, so the debug block shows "Headers: {}".
   */
  private String headersToString(final Map<String, String> headers) {
    StringBuilder builder = new StringBuilder();
    if (headers != null) {
      Map<String, String> filteredHeaders = filterHeaders(headers, includeHeaders, excludeHeaders);
      for (Iterator<Map.Entry<String, String>> item = filteredHeaders.entrySet().iterator(); item.hasNext(); ) {
        Map.Entry<String, String> entry = item.next();
        builder.append(entry.getKey());
        builder.append("=[");
        builder.append(entry.getValue());
        builder.append("]");
        builder.append(item.hasNext() ? "; " : "");
      }
    }
    return builder.toString();
  }

  private Map<String, String> filterHeaders(final Map<String, String> headers, final Set<String> include, final Set<String> exclude) {
    // The case-insensitive TreeMap sorts the output by header name and makes exclude removals
    // match regardless of case. Include lookups query the incoming map instead, so their case
    // matching depends on that map.
    Map<String, String> filtered = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    if (headers != null && !headers.isEmpty()) {
      // A non-empty include set takes precedence and the exclude set is then ignored. The stored
      // key is the include name as it is spelled in the set.
      if (include != null && !include.isEmpty()) {
        for (String h : include) {
          if (headers.containsKey(h)) {
            filtered.put(h, headers.get(h));
          }
        }
        return filtered;
      }

      // Without includes, every header is copied and the excluded names are then removed. For
      // example, {Accept, Authorization} with exclude {authorization} leaves only Accept.
      filtered.putAll(headers);

      if (exclude != null && !exclude.isEmpty()) {
        for (String h: exclude) {
          if (filtered.containsKey(h)) {
            filtered.remove(h);
          }
        }
      }
    }

    return filtered;
  }

}
