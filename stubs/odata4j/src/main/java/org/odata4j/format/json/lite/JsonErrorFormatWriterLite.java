// Stand-in for the odata4j fork's org.odata4j.format.json.lite.JsonErrorFormatWriterLite: an error as
// {"odata.error": {"code": "...", "message": {"lang": "en-US", "value": "..."}, "innererror": "...",
// "<fault name>": {fault properties...}}}.
package org.odata4j.format.json.lite;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.OError;
import org.odata4j.format.json.JsonWriter;
import org.odata4j.producer.ComplexObjectResponse;
import org.odata4j.producer.ErrorResponse;

public class JsonErrorFormatWriterLite extends JsonLiteFormatWriter<ErrorResponse> {

  /** Member of "odata.error" that holds the fault's type name. */
  public static final String FAULT_TYPE = "faulttype";
  /** Member of "odata.error" that holds the fault's properties. */
  public static final String FAULT = "fault";

  public JsonErrorFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, ErrorResponse target) {
    OError error = target.getError();
    jw.startObject();
    jw.writeName(ERROR);
    jw.startObject();
    writeCodeAndMessage(jw, error);
    ComplexObjectResponse fault = error.getErrorComplexObject();
    if (fault != null && fault.getObject() != null) {
      jw.writeSeparator();
      jw.writeName(FAULT_TYPE);
      jw.writeString(fault.getObject().getType().getFullyQualifiedTypeName());
      jw.writeSeparator();
      jw.writeName(FAULT);
      jw.startObject();
      writeProperties(jw, fault.getObject().getProperties(), true);
      jw.endObject();
    }
    jw.endObject();
    jw.endObject();
  }

  /** Writes the error's "code", "message" and "innererror" members, which verbose JSON shares. */
  public static void writeCodeAndMessage(JsonWriter jw, OError error) {
    jw.writeName("code");
    writeText(jw, error.getCode());
    jw.writeSeparator();
    jw.writeName("message");
    jw.startObject();
    jw.writeName("lang");
    jw.writeString("en-US");
    jw.writeSeparator();
    jw.writeName(VALUE);
    writeText(jw, error.getMessage());
    jw.endObject();
    if (error.getInnerError() != null) {
      jw.writeSeparator();
      jw.writeName("innererror");
      jw.writeString(error.getInnerError());
    }
  }

  private static void writeText(JsonWriter jw, String text) {
    if (text == null) {
      jw.writeNull();
    } else {
      jw.writeString(text);
    }
  }
}
