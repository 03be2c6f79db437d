// Stand-in for the odata4j fork's JSON-lite request entry writer: an entity as a POST/PUT/PATCH body
// (properties, inline entities, "<nav>@odata.bind" links).
package org.odata4j.format.json.lite;

import javax.ws.rs.core.UriInfo;

import org.odata4j.format.Entry;
import org.odata4j.format.json.JsonWriter;

public class JsonRequestEntryFormatWriterLite extends JsonLiteFormatWriter<Entry> {

  public JsonRequestEntryFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, Entry target) {
    writeEntity(uriInfo, jw, target.getEntity(), target.getEntity().getEntitySet(), false);
  }
}
