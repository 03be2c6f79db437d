// Stand-in for the odata4j fork's JSON-lite simple value writer (a function's primitive result):
// {"odata.metadata": "...#Edm.Int32", "value": 5}.
package org.odata4j.format.json.lite;

import javax.ws.rs.core.UriInfo;

import org.odata4j.format.json.JsonWriter;
import org.odata4j.producer.SimpleResponse;

public class JsonSimpleFormatWriterLite extends JsonLiteFormatWriter<SimpleResponse> {

  public JsonSimpleFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, SimpleResponse target) {
    jw.startObject();
    boolean first = !writeMetadataUrl(uriInfo, jw, target.getType().getFullyQualifiedTypeName());
    separator(jw, first);
    jw.writeName(VALUE);
    writeValue(jw, target.getType(), target.getValue());
    jw.endObject();
  }
}
