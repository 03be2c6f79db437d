// Stand-in for the odata4j fork's JSON-lite property writer: one property as
// {"odata.metadata": "...#<type>", "value": ...}.
package org.odata4j.format.json.lite;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.OProperty;
import org.odata4j.format.json.JsonWriter;
import org.odata4j.producer.PropertyResponse;

public class JsonPropertyFormatWriterLite extends JsonLiteFormatWriter<PropertyResponse> {

  public JsonPropertyFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, PropertyResponse target) {
    OProperty<?> property = target.getProperty();
    jw.startObject();
    boolean first = property == null || !writeMetadataUrl(uriInfo, jw, property.getType().getFullyQualifiedTypeName());
    separator(jw, first);
    jw.writeName(VALUE);
    if (property == null) {
      jw.writeNull();
    } else {
      writeValue(jw, property.getType(), property.getValue());
    }
    jw.endObject();
  }
}
