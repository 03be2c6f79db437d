// Stand-in for the odata4j fork's JSON-lite complex object parser: a complex function result
// ({"odata.metadata": "...#NS.Type", properties...}) or a complex request body.
package org.odata4j.format.json.lite;

import java.io.Reader;

import org.odata4j.core.OComplexObject;
import org.odata4j.core.OComplexObjects;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmType;
import org.odata4j.format.FormatParser;
import org.odata4j.format.Settings;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonComplexObjectFormatParserLite extends JsonLiteFormatParser implements FormatParser<OComplexObject> {

  public JsonComplexObjectFormatParserLite(Settings settings) {
    super(settings);
  }

  @Override
  public OComplexObject parse(Reader reader) {
    JsonNode node = readTree(reader);
    EdmType type = resultType(node);
    if (!(type instanceof EdmComplexType)) {
      throw new IllegalArgumentException("no complex type known for the JSON object: " + type);
    }
    return OComplexObjects.create((EdmComplexType) type, parseProperties(node, (EdmComplexType) type));
  }
}
