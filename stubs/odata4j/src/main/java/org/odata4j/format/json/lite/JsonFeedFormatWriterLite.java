// Stand-in for the odata4j fork's JSON-lite feed writer: an entity set response as
// {"odata.metadata": "...#Set", "odata.count": "n", "value": [...], "odata.nextLink": "..."}.
package org.odata4j.format.json.lite;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.OEntity;
import org.odata4j.format.json.JsonWriter;
import org.odata4j.producer.EntitiesResponse;

public class JsonFeedFormatWriterLite extends JsonLiteFormatWriter<EntitiesResponse> {

  public JsonFeedFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, EntitiesResponse target) {
    jw.startObject();
    boolean first = !writeMetadataUrl(uriInfo, jw, target.getEntitySet() == null ? null : target.getEntitySet().getName());
    if (target.getInlineCount() != null) {
      first = separator(jw, first);
      jw.writeName(COUNT);
      jw.writeString(target.getInlineCount().toString());
    }
    first = separator(jw, first);
    jw.writeName(VALUE);
    jw.startArray();
    boolean firstEntity = true;
    for (OEntity entity : target.getEntities()) {
      firstEntity = separator(jw, firstEntity);
      writeEntity(uriInfo, jw, entity, target.getEntitySet(), true);
    }
    jw.endArray();
    if (target.getSkipToken() != null && hasBaseUri(uriInfo)) {
      jw.writeSeparator();
      jw.writeName(NEXT_LINK);
      jw.writeString(nextLink(uriInfo, target.getSkipToken()));
    }
    jw.endObject();
  }

  /** The request URI with $skiptoken set to the given token (and $skip dropped). */
  static String nextLink(UriInfo uriInfo, String skipToken) {
    StringBuilder sb = new StringBuilder(uriInfo.getAbsolutePath().toString());
    char sep = '?';
    String query = uriInfo.getRequestUri().getRawQuery();
    if (query != null) {
      for (String pair : query.split("&")) {
        if (pair.isEmpty() || pair.startsWith("$skiptoken=") || pair.startsWith("$skip=")) {
          continue;
        }
        sb.append(sep).append(pair);
        sep = '&';
      }
    }
    sb.append(sep).append("$skiptoken=").append(encode(skipToken));
    return sb.toString();
  }
}
