// Stand-in for the odata4j fork's org.odata4j.format.json.JsonCollectionFormatWriter: 0.7.0's verbose
// JSON collection writer, plus the write of a bare collection ({"d": [...]} as a response, the plain
// array as a request body); simple items are written by their values.
package org.odata4j.format.json;

import java.io.Writer;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.OCollection;
import org.odata4j.core.OEntity;
import org.odata4j.core.OObject;
import org.odata4j.core.OSimpleObject;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmType;
import org.odata4j.producer.CollectionResponse;

public class JsonCollectionFormatWriter extends JsonFormatWriter<CollectionResponse<?>> {

  public JsonCollectionFormatWriter(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, CollectionResponse<?> target) {
    writeArray(uriInfo, jw, target.getCollection(), true);
  }

  public void write(UriInfo uriInfo, Writer w, OCollection<? extends OObject> collection, boolean isResponse) {
    JsonWriter jw = new JsonWriter(w);
    if (isResponse) {
      jw.startObject();
      jw.writeName("d");
    }
    writeArray(uriInfo, jw, collection, isResponse);
    if (isResponse) {
      jw.endObject();
    }
  }

  private void writeArray(UriInfo uriInfo, JsonWriter jw, OCollection<? extends OObject> collection, boolean isResponse) {
    EdmType itemType = collection.getType();
    jw.startArray();
    boolean first = true;
    for (OObject item : collection) {
      if (!first) {
        jw.writeSeparator();
      }
      first = false;
      if (itemType instanceof EdmEntityType) {
        OEntity entity = (OEntity) item;
        writeOEntity(uriInfo, jw, entity, entity.getEntitySet(), isResponse);
      } else if (item instanceof OSimpleObject) {
        writeValue(jw, itemType, ((OSimpleObject<?>) item).getValue());
      } else {
        writeValue(jw, itemType, item);
      }
    }
    jw.endArray();
  }
}
