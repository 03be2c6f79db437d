// Stand-in for the odata4j fork's JSON-lite entry writer: one entity response as
// {"odata.metadata": "...#Set/@Element", properties..., expanded navigation properties...}.
package org.odata4j.format.json.lite;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.OEntity;
import org.odata4j.format.json.JsonWriter;
import org.odata4j.producer.EntityResponse;

public class JsonEntryFormatWriterLite extends JsonLiteFormatWriter<EntityResponse> {

  public JsonEntryFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, EntityResponse target) {
    OEntity entity = target.getEntity();
    jw.startObject();
    boolean first = !writeMetadataUrl(uriInfo, jw,
        entity.getEntitySet() == null ? null : entity.getEntitySet().getName() + "/@Element");
    writeEntityMembers(uriInfo, jw, entity, entity.getEntitySet(), true, first);
    jw.endObject();
  }
}
