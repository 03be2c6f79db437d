// Stand-in for the odata4j fork's org.odata4j.format.json.JsonFeedFormatParser: 0.7.0's reader of a
// verbose JSON feed ({"d": {"results": [...], "__count", "__next"}}, V1: {"d": [...]}) that also reads
// a request body ({"results": [...]}, no "d") and a single entity ({"d": {...}}) as a feed of one,
// and hands the inline count on through Feed.getCount(). Like the fork's verbose parsers it reads enum
// properties (entryParser gives 0.7.0's entry parser doing the same).
// JsonFeed and JsonEntry keep the members 0.7.0's JsonFormatParser fills.
package org.odata4j.format.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OLink;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmMember;
import org.odata4j.edm.EdmProperty;
import org.odata4j.format.Entry;
import org.odata4j.format.Feed;
import org.odata4j.format.FormatParser;
import org.odata4j.format.Settings;
import org.odata4j.format.json.JsonStreamReaderFactory.JsonStreamReader;
import org.odata4j.format.json.JsonStreamReaderFactory.JsonStreamReader.JsonEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonFeedFormatParser extends JsonFormatParser implements FormatParser<Feed> {

  static class JsonFeed implements Feed {

    List<Entry> entries;
    String next;
    Integer inlineCount;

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
      return inlineCount == null ? null : Long.valueOf(inlineCount.longValue());
    }
  }

  static class JsonEntry implements Entry {

    private EdmEntitySet entitySet;
    private EdmEntityType entityType;

    JsonEntryMetaData jemd;
    List<OProperty<?>> properties;
    List<OLink> links;
    OEntity oentity;

    public JsonEntry(EdmEntitySet entitySet, JsonEntryMetaData jemd) {
      this.entitySet = entitySet;
      this.entityType = entitySet == null ? null : entitySet.getType();
      this.jemd = jemd;
    }

    public String getContentType() {
      return MediaType.APPLICATION_JSON;
    }

    public JsonEntryMetaData getJemd() {
      return jemd;
    }

    public EdmEntitySet getEntitySet() {
      return entitySet;
    }

    public EdmEntityType getEntityType() {
      return entityType;
    }

    public void setEntityType(EdmEntityType entityType) {
      this.entityType = entityType;
    }

    @Override
    public String getUri() {
      return jemd == null ? null : jemd.uri;
    }

    public String getETag() {
      return jemd == null ? null : jemd.etag;
    }

    @Override
    public OEntity getEntity() {
      return oentity;
    }

    /** The key at the end of the entry's URI ("...Set(7)"), or null without a URI. */
    public OEntityKey getEntityKey() {
      String uri = getUri();
      return uri == null ? null : OEntityKey.parse(uri.substring(uri.lastIndexOf('(')));
    }
  }

  private final Settings settings;

  public JsonFeedFormatParser(Settings settings) {
    super(settings);
    this.settings = settings;
  }

  /** 0.7.0's verbose entry parser, reading enum properties as this parser does. */
  public static JsonEntryFormatParser entryParser(Settings settings) {
    return new JsonEntryFormatParser(settings) {
      @Override
      protected EdmEntitySet addProperty(JsonEntry entry, EdmEntitySet ees, String name, JsonStreamReader jsr) {
        return addEnumProperty(entry, name, jsr) ? ees : super.addProperty(entry, ees, name, jsr);
      }
    };
  }

  @Override
  protected EdmEntitySet addProperty(JsonEntry entry, EdmEntitySet ees, String name, JsonStreamReader jsr) {
    return addEnumProperty(entry, name, jsr) ? ees : super.addProperty(entry, ees, name, jsr);
  }

  /**
   * Reads an enum property X (a member's value or name), which may also come as "XValue", as
   * clients send single enums; false, reading nothing, when the name is no enum property.
   */
  static boolean addEnumProperty(JsonEntry entry, String name, JsonStreamReader jsr) {
    EdmProperty property = entry.getEntityType().findProperty(name);
    if (property == null && name.endsWith("Value")) {
      property = entry.getEntityType().findProperty(name.substring(0, name.length() - "Value".length()));
    }
    if (property == null || !(property.getType() instanceof EdmEnumType)) {
      return false;
    }
    EdmEnumType type = (EdmEnumType) property.getType();
    String value = jsr.nextEvent().asEndProperty().getValue();
    EdmMember member = value == null ? null : type.findMember(value);
    entry.properties.add(OProperties.enum_(property.getName(), type,
        value == null ? null : Integer.valueOf(member != null ? member.getValue() : value)));
    return true;
  }

  /** A feed as the settings say: a response when settings.isResponse, else a request body. */
  @Override
  public JsonFeed parse(Reader reader) {
    return parse(reader, isResponse);
  }

  /**
   * @param isResponse true for a response ({"d": ...}), false for a request body ({"results": [...]})
   */
  public JsonFeed parse(Reader reader, boolean isResponse) {
    String body = read(reader);
    if (isResponse && ODataVersion.isVersionGreaterThan(version, ODataVersion.V1) && isSingleEntity(body)) {
      // a single entity answered where a feed is read: {"d": {"__metadata": ..., properties}}
      JsonFeed feed = new JsonFeed();
      feed.entries = new ArrayList<Entry>();
      feed.entries.add(entryParser(settings).parse(new StringReader(body)));
      return feed;
    }
    EdmEntitySet entitySet = metadata.getEdmEntitySet(entitySetName);
    JsonStreamReader jsr = JsonStreamReaderFactory.createJsonStreamReader(new StringReader(body));
    try {
      ensureStartObject(jsr.nextEvent());
      if (isResponse) {
        ensureStartProperty(jsr.nextEvent(), DATA_PROPERTY);
      }
      JsonFeed feed;
      if (isResponse && !ODataVersion.isVersionGreaterThan(version, ODataVersion.V1)) {
        // V1: "d" holds the array itself
        feed = parseValue(entitySet, jsr.nextEvent(), jsr);
        ensureEndProperty(jsr.nextEvent());
      } else {
        if (isResponse) {
          ensureStartObject(jsr.nextEvent());
        }
        feed = null;
        String next = null;
        Integer count = null;
        JsonEvent event = jsr.nextEvent();
        while (event.isStartProperty()) {
          String name = event.asStartProperty().getName();
          if (RESULTS_PROPERTY.equals(name)) {
            feed = parseValue(entitySet, jsr.nextEvent(), jsr);
            ensureEndProperty(jsr.nextEvent());
          } else {
            ensureNext(jsr);
            ensureEndProperty(event = jsr.nextEvent());
            if (NEXT_PROPERTY.equals(name)) {
              next = event.asEndProperty().getValue();
            } else if (COUNT_PROPERTY.equals(name)) {
              count = Integer.valueOf(event.asEndProperty().getValue());
            }
          }
          ensureNext(jsr);
          event = jsr.nextEvent();
        }
        // the end of the object holding "results": inside "d" for a response, the body for a request
        ensureEndObject(event);
        if (isResponse) {
          ensureEndProperty(jsr.nextEvent());
        }
        if (feed == null) {
          throw new IllegalArgumentException("no \"" + RESULTS_PROPERTY + "\" in the JSON feed");
        }
        feed.next = next;
        feed.inlineCount = count;
      }
      if (isResponse) {
        ensureEndObject(jsr.nextEvent());
      }
      if (jsr.hasNext()) {
        throw new IllegalArgumentException("garbage after the feed");
      }
      return feed;
    } finally {
      jsr.close();
    }
  }

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static String read(Reader reader) {
    try {
      StringBuilder sb = new StringBuilder();
      char[] buffer = new char[4096];
      int n;
      while ((n = reader.read(buffer)) > 0) {
        sb.append(buffer, 0, n);
      }
      return sb.toString();
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Whether "d" holds an object without "results" (an entity, not a feed). */
  private static boolean isSingleEntity(String body) {
    try {
      JsonNode d = MAPPER.readTree(body).get(DATA_PROPERTY);
      return d != null && d.isObject() && !d.has(RESULTS_PROPERTY);
    } catch (IOException e) {
      throw new IllegalArgumentException("not a JSON payload: " + e.getMessage(), e);
    }
  }

  /** An array of entries (its ']' read by parseFeed) or a single entry. */
  private JsonFeed parseValue(EdmEntitySet entitySet, JsonEvent event, JsonStreamReader jsr) {
    if (event.isStartArray()) {
      return parseFeed(entitySet, jsr);
    }
    JsonFeed feed = new JsonFeed();
    feed.entries = new ArrayList<Entry>();
    feed.entries.add(parseEntry(entitySet, jsr));
    return feed;
  }
}
