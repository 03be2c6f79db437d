// Stand-in for the odata4j fork's JSON-lite simple value parser: {"odata.metadata": "...#Edm.Int32",
// "value": 5} (a primitive function result), or a bare JSON value.
package org.odata4j.format.json.lite;

import java.io.Reader;

import org.odata4j.core.OSimpleObject;
import org.odata4j.core.OSimpleObjects;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmType;
import org.odata4j.format.FormatParser;
import org.odata4j.format.Settings;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonSimpleObjectFormatParserLite extends JsonLiteFormatParser implements FormatParser<OSimpleObject<?>> {

  public JsonSimpleObjectFormatParserLite(Settings settings) {
    super(settings);
  }

  @Override
  public OSimpleObject<?> parse(Reader reader) {
    JsonNode node = readTree(reader);
    EdmType type = node.isObject() ? resultType(node) : settings.parseType;
    EdmSimpleType<?> simpleType = type instanceof EdmSimpleType ? (EdmSimpleType<?>) type : EdmSimpleType.STRING;
    JsonNode value = node.isObject() ? node.get(JsonLiteFormatWriter.VALUE) : node;
    return OSimpleObjects.create(simpleType, parseSimple(simpleType, value));
  }
}
