// Stand-in for the odata4j fork's org.odata4j.format.FormatParserFactory: 0.7.0's parsers for Atom
// and verbose JSON, plus the JSON-lite parsers. A JSON content type chooses JSON lite unless it says
// odata=verbose.
package org.odata4j.format;

import javax.ws.rs.core.MediaType;

import org.odata4j.core.OCollection;
import org.odata4j.core.OComplexObject;
import org.odata4j.core.OError;
import org.odata4j.core.OSimpleObject;
import org.odata4j.exceptions.UnsupportedMediaTypeException;
import org.odata4j.format.json.JsonCollectionFormatParser;
import org.odata4j.format.json.JsonComplexObjectFormatParser;
import org.odata4j.format.json.JsonErrorFormatParser;
import org.odata4j.format.json.JsonFeedFormatParser;
import org.odata4j.format.json.JsonSimpleObjectFormatParser;
import org.odata4j.format.json.JsonSingleLinkFormatParser;
import org.odata4j.format.json.lite.JsonCollectionFormatParserLite;
import org.odata4j.format.json.lite.JsonComplexObjectFormatParserLite;
import org.odata4j.format.json.lite.JsonEntryFormatParserLite;
import org.odata4j.format.json.lite.JsonErrorFormatParserLite;
import org.odata4j.format.json.lite.JsonFeedFormatParserLite;
import org.odata4j.format.json.lite.JsonSimpleObjectFormatParserLite;
import org.odata4j.format.json.lite.JsonSingleLinkFormatParserLite;
import org.odata4j.format.xml.AtomEntryFormatParser;
import org.odata4j.format.xml.AtomErrorFormatParser;
import org.odata4j.format.xml.AtomFeedFormatParser;
import org.odata4j.format.xml.AtomSimpleObjectFormatParser;
import org.odata4j.format.xml.AtomSingleLinkFormatParser;

public class FormatParserFactory {

  private FormatParserFactory() {
  }

  @SuppressWarnings("unchecked")
  public static <T> FormatParser<T> getParser(Class<T> targetType, FormatType type, Settings settings) {
    switch (type) {
      case JSON_LITE:
        return (FormatParser<T>) jsonLite(targetType, settings);
      case JSON:
        return (FormatParser<T>) json(targetType, settings);
      default:
        return (FormatParser<T>) atom(targetType, settings);
    }
  }

  public static <T> FormatParser<T> getParser(Class<T> targetType, MediaType contentType, Settings settings) {
    FormatType type;
    if (contentType.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
      type = "verbose".equalsIgnoreCase(contentType.getParameters().get(FormatType.ODATA_PARAMETER))
          ? FormatType.JSON : FormatType.JSON_LITE;
    } else if (contentType.isCompatible(MediaType.APPLICATION_ATOM_XML_TYPE)
        && (Feed.class.isAssignableFrom(targetType) || Entry.class.isAssignableFrom(targetType))
        || contentType.isCompatible(MediaType.APPLICATION_XML_TYPE)) {
      type = FormatType.ATOM;
    } else {
      throw new UnsupportedMediaTypeException("Unknown content type " + contentType);
    }
    return getParser(targetType, type, settings);
  }

  private static FormatParser<?> jsonLite(Class<?> targetType, Settings settings) {
    if (Feed.class.isAssignableFrom(targetType)) {
      return new JsonFeedFormatParserLite(settings);
    } else if (Entry.class.isAssignableFrom(targetType)) {
      return new JsonEntryFormatParserLite(settings);
    } else if (SingleLink.class.isAssignableFrom(targetType)) {
      return new JsonSingleLinkFormatParserLite(settings);
    } else if (OComplexObject.class.isAssignableFrom(targetType)) {
      return new JsonComplexObjectFormatParserLite(settings);
    } else if (OCollection.class.isAssignableFrom(targetType)) {
      return new JsonCollectionFormatParserLite(settings);
    } else if (OSimpleObject.class.isAssignableFrom(targetType)) {
      return new JsonSimpleObjectFormatParserLite(settings);
    } else if (OError.class.isAssignableFrom(targetType)) {
      return new JsonErrorFormatParserLite(settings);
    }
    throw unknown(targetType, FormatType.JSON_LITE);
  }

  private static FormatParser<?> json(Class<?> targetType, Settings settings) {
    if (Feed.class.isAssignableFrom(targetType)) {
      return new JsonFeedFormatParser(settings);
    } else if (Entry.class.isAssignableFrom(targetType)) {
      return JsonFeedFormatParser.entryParser(settings);
    } else if (SingleLink.class.isAssignableFrom(targetType)) {
      return new JsonSingleLinkFormatParser(settings);
    } else if (OComplexObject.class.isAssignableFrom(targetType)) {
      return new JsonComplexObjectFormatParser(settings);
    } else if (OCollection.class.isAssignableFrom(targetType)) {
      return new JsonCollectionFormatParser(settings);
    } else if (OSimpleObject.class.isAssignableFrom(targetType)) {
      return new JsonSimpleObjectFormatParser(settings);
    } else if (OError.class.isAssignableFrom(targetType)) {
      return new JsonErrorFormatParser(settings);
    }
    throw unknown(targetType, FormatType.JSON);
  }

  private static FormatParser<?> atom(Class<?> targetType, Settings settings) {
    if (Feed.class.isAssignableFrom(targetType)) {
      return new AtomFeedFormatParser(settings.metadata, settings.entitySetName, settings.entityKey, settings.fcMapping);
    } else if (Entry.class.isAssignableFrom(targetType)) {
      return new AtomEntryFormatParser(settings.metadata, settings.entitySetName, settings.entityKey, settings.fcMapping);
    } else if (SingleLink.class.isAssignableFrom(targetType)) {
      return new AtomSingleLinkFormatParser();
    } else if (OSimpleObject.class.isAssignableFrom(targetType)) {
      return new AtomSimpleObjectFormatParser(settings);
    } else if (OError.class.isAssignableFrom(targetType)) {
      return new AtomErrorFormatParser();
    }
    throw unknown(targetType, FormatType.ATOM);
  }

  private static UnsupportedOperationException unknown(Class<?> targetType, FormatType type) {
    return new UnsupportedOperationException("Unable to locate format parser for " + targetType.getName() + " and format " + type);
  }
}
