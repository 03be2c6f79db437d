// Stand-in for the odata4j fork's org.odata4j.format.json.lite.JsonRequestComplexObjectFormatWriterLite:
// a complex object as a JSON-lite body: its type and properties.
package org.odata4j.format.json.lite;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.OComplexObject;
import org.odata4j.format.json.JsonWriter;

public class JsonRequestComplexObjectFormatWriterLite extends JsonLiteFormatWriter<OComplexObject> {

  public JsonRequestComplexObjectFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, OComplexObject target) {
    writeComplexObject(jw, target.getType(), target.getProperties());
  }
}
