// Stand-in for the odata4j fork's JSON-lite link writer ($links to one entity, or a $links request
// body): {"odata.metadata": "...#Set/$links/Nav", "url": "..."}; without a base URI just {"url": ...}.
package org.odata4j.format.json.lite;

import javax.ws.rs.core.UriInfo;

import org.odata4j.format.SingleLink;
import org.odata4j.format.json.JsonWriter;

public class JsonSingleLinkFormatWriterLite extends JsonLiteFormatWriter<SingleLink> {

  public JsonSingleLinkFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, SingleLink target) {
    jw.startObject();
    jw.writeName("url");
    jw.writeString(target.getUri());
    jw.endObject();
  }
}
