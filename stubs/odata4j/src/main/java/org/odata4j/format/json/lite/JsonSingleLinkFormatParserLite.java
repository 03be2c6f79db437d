// Stand-in for the odata4j fork's JSON-lite link parser: {"url": "..."} (a $links request body or
// the answer for a single link).
package org.odata4j.format.json.lite;

import java.io.Reader;

import org.odata4j.format.FormatParser;
import org.odata4j.format.Settings;
import org.odata4j.format.SingleLink;
import org.odata4j.format.SingleLinks;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonSingleLinkFormatParserLite extends JsonLiteFormatParser implements FormatParser<SingleLink> {

  public JsonSingleLinkFormatParserLite(Settings settings) {
    super(settings);
  }

  @Override
  public SingleLink parse(Reader reader) {
    JsonNode url = readTree(reader).get("url");
    if (url == null || !url.isTextual()) {
      throw new IllegalArgumentException("not a JSON link: no \"url\"");
    }
    return SingleLinks.create(url.asText());
  }
}
