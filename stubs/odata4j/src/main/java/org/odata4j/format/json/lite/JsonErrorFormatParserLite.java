// Stand-in for the odata4j fork's JSON-lite error parser: reads {"odata.error": {...}} as written by
// JsonErrorFormatWriterLite, with the typed fault (when the metadata knows its type). A verbose
// {"error": {...}} is read the same way.
package org.odata4j.format.json.lite;

import java.io.Reader;

import org.odata4j.core.OComplexObjects;
import org.odata4j.core.OError;
import org.odata4j.core.OErrors;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.format.FormatParser;
import org.odata4j.format.Settings;
import org.odata4j.producer.ComplexObjectResponse;
import org.odata4j.producer.Responses;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonErrorFormatParserLite extends JsonLiteFormatParser implements FormatParser<OError> {

  public JsonErrorFormatParserLite(Settings settings) {
    super(settings);
  }

  @Override
  public OError parse(Reader reader) {
    JsonNode root = readTree(reader);
    JsonNode error = root.has(JsonLiteFormatWriter.ERROR) ? root.get(JsonLiteFormatWriter.ERROR) : root.get("error");
    if (error == null || !error.isObject()) {
      throw new IllegalArgumentException("not an OData error");
    }
    String code = text(error.get("code"));
    JsonNode messageNode = error.get("message");
    String message = messageNode != null && messageNode.isObject() ? text(messageNode.get(JsonLiteFormatWriter.VALUE)) : text(messageNode);
    JsonNode innerNode = error.get("innererror");
    String innerError = innerNode == null || innerNode.isNull() ? null : innerNode.isTextual() ? innerNode.asText() : innerNode.toString();

    ComplexObjectResponse fault = null;
    String faultType = text(error.get(JsonErrorFormatWriterLite.FAULT_TYPE));
    JsonNode faultNode = error.get(JsonErrorFormatWriterLite.FAULT);
    if (faultType != null && faultNode != null && faultNode.isObject() && settings.metadata != null) {
      EdmComplexType type = settings.metadata.findEdmComplexType(faultType);
      if (type != null) {
        fault = Responses.complexObject(OComplexObjects.create(type, parseProperties(faultNode, type)), faultType);
      }
    }
    return OErrors.error(code, message, innerError, fault);
  }

  private static String text(JsonNode node) {
    return node == null || node.isNull() ? null : node.asText();
  }
}
