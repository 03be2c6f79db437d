// Stand-in for the odata4j fork's org.odata4j.format.json.JsonErrorFormatWriter: 0.7.0's verbose JSON
// error ({"error": {"code", "message": {"lang", "value"}, "innererror"}}) plus the typed fault, as
// "faulttype" (its type name) and "fault" (its properties, in verbose JSON).
package org.odata4j.format.json;

import java.io.Writer;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.ODataConstants;
import org.odata4j.core.OError;
import org.odata4j.format.json.lite.JsonErrorFormatWriterLite;
import org.odata4j.producer.ComplexObjectResponse;
import org.odata4j.producer.ErrorResponse;

public class JsonErrorFormatWriter extends JsonFormatWriter<ErrorResponse> {

  public JsonErrorFormatWriter(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  public String getContentType() {
    return ODataConstants.APPLICATION_JAVASCRIPT_CHARSET_UTF8;
  }

  @Override
  public void write(UriInfo uriInfo, Writer w, ErrorResponse target) {
    JsonWriter jw = new JsonWriter(w);
    if (getJsonpCallback() != null) {
      jw.startCallback(getJsonpCallback());
    }
    jw.startObject();
    writeContent(uriInfo, jw, target);
    jw.endObject();
    if (getJsonpCallback() != null) {
      jw.endCallback();
    }
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, ErrorResponse target) {
    OError error = target.getError();
    jw.writeName("error");
    jw.startObject();
    JsonErrorFormatWriterLite.writeCodeAndMessage(jw, error);
    ComplexObjectResponse fault = error.getErrorComplexObject();
    if (fault != null && fault.getObject() != null) {
      jw.writeSeparator();
      jw.writeName(JsonErrorFormatWriterLite.FAULT_TYPE);
      jw.writeString(fault.getComplexObjectName() != null ? fault.getComplexObjectName()
          : fault.getObject().getType().getFullyQualifiedTypeName());
      jw.writeSeparator();
      jw.writeName(JsonErrorFormatWriterLite.FAULT);
      jw.startObject();
      writeOProperties(jw, fault.getObject().getProperties());
      jw.endObject();
    }
    jw.endObject();
  }
}
