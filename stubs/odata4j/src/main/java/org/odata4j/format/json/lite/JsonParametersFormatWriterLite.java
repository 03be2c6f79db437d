// Stand-in for the odata4j fork's writer of function parameters sent in a POST body:
// {"name": value, ...}, each value written as in JSON lite.
package org.odata4j.format.json.lite;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.OFunctionParameter;
import org.odata4j.format.Parameters;
import org.odata4j.format.json.JsonWriter;

public class JsonParametersFormatWriterLite extends JsonLiteFormatWriter<Parameters> {

  public JsonParametersFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, Parameters target) {
    jw.startObject();
    boolean first = true;
    for (OFunctionParameter parameter : target.getParameters()) {
      first = separator(jw, first);
      jw.writeName(parameter.getName());
      writeValue(jw, parameter.getType(), parameter.getValue());
    }
    jw.endObject();
  }
}
