// Stand-in helper of the odata4j fork's consumer requests: what the requests share when they are
// sent as parts of a $batch request (the request with the part's headers, the response read from
// the part's body).
package org.odata4j.consumer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntity;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.format.Entry;
import org.odata4j.format.FormatParserFactory;
import org.odata4j.format.FormatType;
import org.odata4j.format.Settings;
import org.odata4j.internal.FeedCustomizationMapping;

final class ConsumerRequests {

  private ConsumerRequests() {
  }

  /** The request as a batch part, with the given headers added. */
  static String format(ODataClientRequest request, Map<String, String> headers, FormatType formatType) {
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        request.getHeaders().put(header.getKey(), header.getValue());
      }
    }
    return ConsumerBatchRequestHelper.formatSingleRequest(request, formatType);
  }

  /** The whole text of the reader (null gives null). */
  static String read(Reader reader) {
    if (reader == null) {
      return null;
    }
    try {
      StringBuilder sb = new StringBuilder();
      char[] buffer = new char[4096];
      int n;
      while ((n = reader.read(buffer)) > 0) {
        sb.append(buffer, 0, n);
      }
      return sb.toString();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The entity in the body of a batch part (a POST's answer), or null when the body is empty. */
  static OEntity parseEntity(ODataVersion version, Object payload, FormatType formatType, EdmDataServices metadata,
      String entitySetName, FeedCustomizationMapping fcMapping) {
    if (payload == null || payload.toString().trim().isEmpty()) {
      return null;
    }
    Entry entry = FormatParserFactory.getParser(Entry.class, formatType,
        new Settings(version, metadata, entitySetName, null, fcMapping)).parse(new StringReader(payload.toString()));
    return entry.getEntity();
  }
}
