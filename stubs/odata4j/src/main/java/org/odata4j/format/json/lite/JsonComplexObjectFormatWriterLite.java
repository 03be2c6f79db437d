// Stand-in for the odata4j fork's JSON-lite complex object writer (a function's complex result):
// {"odata.metadata": "...#NS.Type", "odata.type": "NS.Type", properties...}.
package org.odata4j.format.json.lite;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.OComplexObject;
import org.odata4j.format.json.JsonWriter;
import org.odata4j.producer.ComplexObjectResponse;

public class JsonComplexObjectFormatWriterLite extends JsonLiteFormatWriter<ComplexObjectResponse> {

  public JsonComplexObjectFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, ComplexObjectResponse target) {
    OComplexObject object = target.getObject();
    jw.startObject();
    boolean first = object == null || !writeMetadataUrl(uriInfo, jw, object.getType().getFullyQualifiedTypeName());
    if (object != null) {
      first = separator(jw, first);
      jw.writeName(TYPE);
      jw.writeString(object.getType().getFullyQualifiedTypeName());
      writeProperties(jw, object.getProperties(), first);
    }
    jw.endObject();
  }
}
