// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerBatchRequestHelper: writes one
// consumer request as a part of a multipart/mixed $batch body (an application/http message with its
// request line, headers and body).
package org.odata4j.consumer;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.odata4j.format.Entry;
import org.odata4j.format.FormatType;
import org.odata4j.format.FormatWriter;
import org.odata4j.format.FormatWriterFactory;
import org.odata4j.format.Parameters;
import org.odata4j.format.SingleLink;

public class ConsumerBatchRequestHelper {

  private static final String CRLF = "\r\n";

  private ConsumerBatchRequestHelper() {
  }

  public static String formatSingleRequest(ODataClientRequest request, FormatType formatType) {
    StringBuilder sb = new StringBuilder();
    sb.append("Content-Type: application/http").append(CRLF);
    sb.append("Content-Transfer-Encoding: binary").append(CRLF);
    sb.append(CRLF);
    sb.append(request.getMethod()).append(' ').append(url(request)).append(" HTTP/1.1").append(CRLF);

    String body = null;
    String contentType = null;
    Object payload = request.getPayload();
    if (payload != null) {
      Class<?> payloadClass = payload instanceof Entry ? Entry.class
          : payload instanceof SingleLink ? SingleLink.class
          : payload instanceof Parameters ? Parameters.class
          : null;
      if (payloadClass == null) {
        body = payload.toString();
      } else {
        @SuppressWarnings("unchecked")
        FormatWriter<Object> writer = (FormatWriter<Object>) FormatWriterFactory.getFormatWriter(payloadClass, null,
            formatType.toString(), null);
        StringWriter sw = new StringWriter();
        writer.write(null, null, sw, payload);
        body = sw.toString();
        contentType = writer.getContentType();
      }
    }

    boolean hasContentType = false;
    for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
      if (header.getValue() == null) {
        continue;
      }
      if ("Content-Type".equalsIgnoreCase(header.getKey())) {
        if (body == null) {
          continue;
        }
        hasContentType = true;
      }
      if ("Content-Length".equalsIgnoreCase(header.getKey())) {
        continue;
      }
      sb.append(header.getKey()).append(": ").append(header.getValue()).append(CRLF);
    }
    if (body != null && !hasContentType && contentType != null) {
      sb.append("Content-Type: ").append(contentType).append(CRLF);
    }
    sb.append(CRLF);
    if (body != null) {
      sb.append(body).append(CRLF);
    }
    return sb.toString();
  }

  private static String url(ODataClientRequest request) {
    StringBuilder url = new StringBuilder(request.getUrl());
    char separator = request.getUrl().contains("?") ? '&' : '?';
    for (Map.Entry<String, String> param : request.getQueryParams().entrySet()) {
      url.append(separator).append(param.getKey()).append('=').append(encode(param.getValue()));
      separator = '&';
    }
    return url.toString();
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
