// Stand-in for the odata4j fork's JSON-lite service document writer:
// {"odata.metadata": "<root>$metadata", "value": [{"name": "Set", "url": "Set"}, ...]}.
package org.odata4j.format.json.lite;

import javax.ws.rs.core.UriInfo;

import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.format.json.JsonWriter;

public class JsonServiceDocumentFormatWriterLite extends JsonLiteFormatWriter<EdmDataServices> {

  public JsonServiceDocumentFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, EdmDataServices target) {
    jw.startObject();
    boolean first = !writeMetadataUrl(uriInfo, jw, null);
    separator(jw, first);
    jw.writeName(VALUE);
    jw.startArray();
    boolean firstSet = true;
    for (EdmEntitySet entitySet : target.getEntitySets()) {
      firstSet = separator(jw, firstSet);
      jw.startObject();
      jw.writeName("name");
      jw.writeString(entitySet.getName());
      jw.writeSeparator();
      jw.writeName("url");
      jw.writeString(entitySet.getName());
      jw.endObject();
    }
    jw.endArray();
    jw.endObject();
  }
}
