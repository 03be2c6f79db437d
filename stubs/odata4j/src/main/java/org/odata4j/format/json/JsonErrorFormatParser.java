// Stand-in for the odata4j fork's org.odata4j.format.json.JsonErrorFormatParser: reads the verbose
// JSON error written by JsonErrorFormatWriter, with its typed fault. It has the JSON-lite error's
// members under "error" instead of "odata.error", so the JSON-lite reader reads it.
package org.odata4j.format.json;

import java.io.Reader;

import org.odata4j.core.OError;
import org.odata4j.format.FormatParser;
import org.odata4j.format.Settings;
import org.odata4j.format.json.lite.JsonErrorFormatParserLite;

public class JsonErrorFormatParser implements FormatParser<OError> {

  private final Settings settings;

  public JsonErrorFormatParser(Settings settings) {
    this.settings = settings;
  }

  @Override
  public OError parse(Reader reader) {
    return new JsonErrorFormatParserLite(settings).parse(reader);
  }
}
