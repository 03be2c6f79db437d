// Stand-in for the odata4j fork's org.odata4j.format.json.lite.JsonCollectionFormatWriterLite: a
// collection (function result or payload) as {"odata.metadata": "...#Collection(NS.Type)",
// "odata.count": "n", "value": [...]}; without a base URI (a request body) just {"value": [...]}.
package org.odata4j.format.json.lite;

import java.io.Writer;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.OCollection;
import org.odata4j.core.OObject;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmType;
import org.odata4j.format.json.JsonWriter;
import org.odata4j.producer.CollectionResponse;

public class JsonCollectionFormatWriterLite extends JsonLiteFormatWriter<CollectionResponse<?>> {

  public JsonCollectionFormatWriterLite(String jsonpCallback) {
    super(jsonpCallback);
  }

  @Override
  protected void writeContent(UriInfo uriInfo, JsonWriter jw, CollectionResponse<?> target) {
    writeCollection(uriInfo, jw, target.getCollection(), target.getInlineCount(), true);
  }

  /** Writes a bare collection; isResponse adds the metadata URL (when uriInfo has one). */
  public void write(UriInfo uriInfo, Writer w, OCollection<? extends OObject> collection, boolean isResponse) {
    writeCollection(isResponse ? uriInfo : null, new JsonWriter(w), collection, null, isResponse);
  }

  private void writeCollection(UriInfo uriInfo, JsonWriter jw, OCollection<? extends OObject> collection,
      Integer inlineCount, boolean isResponse) {
    EdmType itemType = collection.getType();
    jw.startObject();
    boolean first = !(isResponse && writeMetadataUrl(uriInfo, jw, "Collection(" + itemType.getFullyQualifiedTypeName() + ")"));
    if (inlineCount != null) {
      first = separator(jw, first);
      jw.writeName(COUNT);
      jw.writeString(inlineCount.toString());
    }
    separator(jw, first);
    jw.writeName(VALUE);
    writeCollectionArray(jw, new EdmCollectionType(EdmProperty.CollectionKind.Collection, itemType), collection);
    jw.endObject();
  }
}
