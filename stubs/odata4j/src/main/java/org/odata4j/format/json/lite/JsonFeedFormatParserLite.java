// Stand-in for the odata4j fork's org.odata4j.format.json.lite.JsonFeedFormatParserLite: reads a
// JSON-lite feed ({"odata.metadata", "odata.count", "value": [...], "odata.nextLink"}); a bare
// array or a single entity object is read as a feed too.
package org.odata4j.format.json.lite;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.odata4j.core.OEntity;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.format.Entry;
import org.odata4j.format.Feed;
import org.odata4j.format.FormatParser;
import org.odata4j.format.Settings;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonFeedFormatParserLite extends JsonLiteFormatParser implements FormatParser<Feed> {

  public JsonFeedFormatParserLite(Settings settings) {
    super(settings);
  }

  @Override
  public Feed parse(Reader reader) {
    JsonNode node = readTree(reader);
    EdmEntitySet entitySet = entitySet(node);
    JsonNode values = node.isArray() ? node : node.get(JsonLiteFormatWriter.VALUE);
    final List<Entry> entries = new ArrayList<Entry>();
    if (values != null && values.isArray()) {
      for (JsonNode item : values) {
        entries.add(entry(parseEntity(item, entitySet)));
      }
    } else if (node.isObject()) {
      entries.add(entry(parseEntity(node, entitySet)));
    }
    JsonNode nextNode = node.get(JsonLiteFormatWriter.NEXT_LINK);
    JsonNode countNode = node.get(JsonLiteFormatWriter.COUNT);
    final String next = nextNode == null || nextNode.isNull() ? null : nextNode.asText();
    final Long count = countNode == null || countNode.isNull() ? null : Long.valueOf(countNode.asText());
    return new Feed() {
      @Override
      public String getNext() {
        return next;
      }

      @Override
      public Iterable<Entry> getEntries() {
        return entries;
      }

      @Override
      public Long getCount() {
        return count;
      }
    };
  }

  static Entry entry(final OEntity entity) {
    return new Entry() {
      @Override
      public String getUri() {
        return null;
      }

      @Override
      public OEntity getEntity() {
        return entity;
      }
    };
  }
}
