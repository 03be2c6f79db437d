// Stand-in for the odata4j fork's JSON-lite links writer ($links to many entities):
// {"value": [{"url": "..."}, ...]}.
package org.odata4j.format.json.lite;

import javax.ws.rs.core.UriInfo;

import org.odata4j.format.SingleLink;
import org.odata4j.format.SingleLinks;
import org.odata4j.format.json.JsonWriter;

public class JsonSingleLinksFormatWriterLite extends JsonLiteFormatWriter<SingleLinks> {

  public JsonSingleLinksFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, SingleLinks target) {
    jw.startObject();
    jw.writeName(VALUE);
    jw.startArray();
    boolean first = true;
    for (SingleLink link : target) {
      first = separator(jw, first);
      jw.startObject();
      jw.writeName("url");
      jw.writeString(link.getUri());
      jw.endObject();
    }
    jw.endArray();
    jw.endObject();
  }
}
