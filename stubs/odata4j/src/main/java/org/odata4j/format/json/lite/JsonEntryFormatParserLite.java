// Stand-in for the odata4j fork's JSON-lite entry parser: one entity (response or request body).
package org.odata4j.format.json.lite;

import java.io.Reader;

import org.odata4j.format.Entry;
import org.odata4j.format.FormatParser;
import org.odata4j.format.Settings;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonEntryFormatParserLite extends JsonLiteFormatParser implements FormatParser<Entry> {

  public JsonEntryFormatParserLite(Settings settings) {
    super(settings);
  }

  @Override
  public Entry parse(Reader reader) {
    JsonNode node = readTree(reader);
    return JsonFeedFormatParserLite.entry(parseEntity(node, entitySet(node)));
  }
}
