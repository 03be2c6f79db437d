// Stand-in for the odata4j fork's org.odata4j.format.json.JsonRequestComplexObjectFormatWriter: a
// complex object as a verbose-JSON request body (its properties, without the "d" wrapper).
package org.odata4j.format.json;

import java.io.Writer;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.odata4j.core.OComplexObject;

public class JsonRequestComplexObjectFormatWriter extends JsonFormatWriter<OComplexObject> {

  public JsonRequestComplexObjectFormatWriter(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  public String getContentType() {
    return MediaType.APPLICATION_JSON;
  }

  @Override
  public void write(UriInfo uriInfo, Writer w, OComplexObject target) {
    JsonWriter jw = new JsonWriter(w);
    if (getJsonpCallback() != null) {
      jw.startCallback(getJsonpCallback());
    }
    writeContent(uriInfo, jw, target);
    if (getJsonpCallback() != null) {
      jw.endCallback();
    }
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, OComplexObject target) {
    writeComplexObject(jw, null, target.getType().getFullyQualifiedTypeName(), target.getProperties());
  }
}
