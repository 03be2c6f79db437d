// Stand-in for the odata4j fork's JSON-lite collection parser: {"odata.metadata":
// "...#Collection(NS.Type)", "value": [...]} (or a bare array) of entities, complex objects, enum or
// simple values.
package org.odata4j.format.json.lite;

import java.io.Reader;

import org.odata4j.core.OCollection;
import org.odata4j.core.OObject;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmType;
import org.odata4j.format.FormatParser;
import org.odata4j.format.Settings;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonCollectionFormatParserLite extends JsonLiteFormatParser implements FormatParser<OCollection<? extends OObject>> {

  public JsonCollectionFormatParserLite(Settings settings) {
    super(settings);
  }

  @Override
  public OCollection<? extends OObject> parse(Reader reader) {
    JsonNode node = readTree(reader);
    EdmType type = resultType(node);
    EdmType itemType = type instanceof EdmCollectionType ? ((EdmCollectionType) type).getItemType() : type;
    if (itemType == null) {
      throw new IllegalArgumentException("no item type known for the JSON collection");
    }
    return parseCollection(node.isArray() ? node : node.get(JsonLiteFormatWriter.VALUE), itemType);
  }
}
