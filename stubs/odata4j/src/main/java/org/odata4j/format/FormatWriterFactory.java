// Stand-in for the odata4j fork's org.odata4j.format.FormatWriterFactory: 0.7.0's writers for Atom
// and verbose JSON, plus the JSON-lite writers and the writer of POST function parameters. Without
// an explicit format, "application/json" chooses JSON lite unless it asks for odata=verbose. Atom
// entries and feeds write an enum property as its member's value, typed as the enum.
package org.odata4j.format;

import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.odata4j.core.OEnumObject;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmType;
import org.odata4j.format.json.JsonCollectionFormatWriter;
import org.odata4j.format.json.JsonComplexObjectFormatWriter;
import org.odata4j.format.json.JsonEntryFormatWriter;
import org.odata4j.format.json.JsonErrorFormatWriter;
import org.odata4j.format.json.JsonFeedFormatWriter;
import org.odata4j.format.json.JsonPropertyFormatWriter;
import org.odata4j.format.json.JsonRequestEntryFormatWriter;
import org.odata4j.format.json.JsonServiceDocumentFormatWriter;
import org.odata4j.format.json.JsonSimpleFormatWriter;
import org.odata4j.format.json.JsonSingleLinkFormatWriter;
import org.odata4j.format.json.JsonSingleLinksFormatWriter;
import org.odata4j.format.json.JsonWriter;
import org.odata4j.format.json.lite.JsonCollectionFormatWriterLite;
import org.odata4j.format.json.lite.JsonComplexObjectFormatWriterLite;
import org.odata4j.format.json.lite.JsonEntryFormatWriterLite;
import org.odata4j.format.json.lite.JsonErrorFormatWriterLite;
import org.odata4j.format.json.lite.JsonFeedFormatWriterLite;
import org.odata4j.format.json.lite.JsonParametersFormatWriterLite;
import org.odata4j.format.json.lite.JsonPropertyFormatWriterLite;
import org.odata4j.format.json.lite.JsonRequestEntryFormatWriterLite;
import org.odata4j.format.json.lite.JsonServiceDocumentFormatWriterLite;
import org.odata4j.format.json.lite.JsonSimpleFormatWriterLite;
import org.odata4j.format.json.lite.JsonSingleLinkFormatWriterLite;
import org.odata4j.format.json.lite.JsonSingleLinksFormatWriterLite;
import org.odata4j.format.xml.AtomCollectionFormatWriter;
import org.odata4j.format.xml.AtomComplexFormatWriter;
import org.odata4j.format.xml.AtomEntryFormatWriter;
import org.odata4j.format.xml.AtomErrorFormatWriter;
import org.odata4j.format.xml.AtomFeedFormatWriter;
import org.odata4j.format.xml.AtomRequestEntryFormatWriter;
import org.odata4j.format.xml.AtomServiceDocumentFormatWriter;
import org.odata4j.format.xml.AtomSimpleFormatWriter;
import org.odata4j.format.xml.AtomSingleLinkFormatWriter;
import org.odata4j.format.xml.AtomSingleLinksFormatWriter;
import org.odata4j.format.xml.XmlPropertyFormatWriter;
import org.odata4j.producer.CollectionResponse;
import org.odata4j.producer.ComplexObjectResponse;
import org.odata4j.producer.EntitiesResponse;
import org.odata4j.producer.EntityResponse;
import org.odata4j.producer.ErrorResponse;
import org.odata4j.producer.PropertyResponse;
import org.odata4j.producer.SimpleResponse;
import org.odata4j.stax2.QName2;
import org.odata4j.stax2.XMLWriter2;

public class FormatWriterFactory {

  private FormatWriterFactory() {
  }

  /**
   * @param format an explicit format ($format, FormatType names), or null to decide by acceptTypes
   *     (Atom when none of them is JSON)
   */
  public static <T> FormatWriter<T> getFormatWriter(Class<T> targetType, List<MediaType> acceptTypes, String format, String callback) {
    return getFormatWriter(targetType, getFormatType(acceptTypes, format), callback);
  }

  /** The format an explicit format name or the accepted media types ask for. */
  public static FormatType getFormatType(List<MediaType> acceptTypes, String format) {
    if (format != null) {
      return FormatType.parse(format);
    }
    if (acceptTypes != null) {
      for (MediaType acceptType : acceptTypes) {
        if ("application".equals(acceptType.getType()) && "json".equals(acceptType.getSubtype())) {
          return "verbose".equalsIgnoreCase(acceptType.getParameters().get(FormatType.ODATA_PARAMETER))
              ? FormatType.JSON : FormatType.JSON_LITE;
        }
      }
    }
    return FormatType.ATOM;
  }

  @SuppressWarnings("unchecked")
  public static <T> FormatWriter<T> getFormatWriter(Class<T> targetType, FormatType type, String callback) {
    if (Parameters.class.isAssignableFrom(targetType)) {
      return (FormatWriter<T>) new JsonParametersFormatWriterLite(callback);
    }
    switch (type) {
      case JSON_LITE:
        return (FormatWriter<T>) jsonLite(targetType, callback);
      case JSON:
        return (FormatWriter<T>) json(targetType, callback);
      default:
        return (FormatWriter<T>) atom(targetType);
    }
  }

  private static FormatWriter<?> jsonLite(Class<?> targetType, String callback) {
    if (targetType.equals(EdmDataServices.class)) {
      return new JsonServiceDocumentFormatWriterLite(callback);
    } else if (targetType.equals(EntitiesResponse.class)) {
      return new JsonFeedFormatWriterLite(callback);
    } else if (targetType.equals(EntityResponse.class)) {
      return new JsonEntryFormatWriterLite(callback);
    } else if (targetType.equals(PropertyResponse.class)) {
      return new JsonPropertyFormatWriterLite(callback);
    } else if (targetType.equals(SimpleResponse.class)) {
      return new JsonSimpleFormatWriterLite(callback);
    } else if (Entry.class.isAssignableFrom(targetType)) {
      return new JsonRequestEntryFormatWriterLite(callback);
    } else if (SingleLink.class.isAssignableFrom(targetType)) {
      return new JsonSingleLinkFormatWriterLite(callback);
    } else if (SingleLinks.class.isAssignableFrom(targetType)) {
      return new JsonSingleLinksFormatWriterLite(callback);
    } else if (targetType.equals(ComplexObjectResponse.class)) {
      return new JsonComplexObjectFormatWriterLite(callback);
    } else if (targetType.equals(CollectionResponse.class)) {
      return new JsonCollectionFormatWriterLite(callback);
    } else if (targetType.equals(ErrorResponse.class)) {
      return new JsonErrorFormatWriterLite(callback);
    }
    throw unknown(targetType, FormatType.JSON_LITE);
  }

  private static FormatWriter<?> json(Class<?> targetType, String callback) {
    if (targetType.equals(EdmDataServices.class)) {
      return new JsonServiceDocumentFormatWriter(callback);
    } else if (targetType.equals(EntitiesResponse.class)) {
      return new JsonFeedFormatWriter(callback);
    } else if (targetType.equals(EntityResponse.class)) {
      return new JsonEntryFormatWriter(callback);
    } else if (targetType.equals(PropertyResponse.class)) {
      return new JsonPropertyFormatWriter(callback);
    } else if (targetType.equals(SimpleResponse.class)) {
      return new JsonSimpleFormatWriter(callback);
    } else if (Entry.class.isAssignableFrom(targetType)) {
      return new JsonRequestEntryFormatWriter(callback);
    } else if (SingleLink.class.isAssignableFrom(targetType)) {
      return new JsonSingleLinkFormatWriter(callback);
    } else if (SingleLinks.class.isAssignableFrom(targetType)) {
      return new JsonSingleLinksFormatWriter(callback);
    } else if (targetType.equals(ComplexObjectResponse.class)) {
      return new JsonComplexObjectFormatWriter(callback) {
        @Override
        protected void writeContent(UriInfo uriInfo, JsonWriter jw, ComplexObjectResponse target) {
          // {"name": {"results": {properties}}}, the shape 0.7.0's verbose parser reads (V2 and up)
          jw.startObject();
          jw.writeName(target.getComplexObjectName());
          writeComplexObject(jw, "results", target.getObject().getType().getFullyQualifiedTypeName(), target.getObject().getProperties());
          jw.endObject();
        }
      };
    } else if (targetType.equals(CollectionResponse.class)) {
      return new JsonCollectionFormatWriter(callback);
    } else if (targetType.equals(ErrorResponse.class)) {
      return new JsonErrorFormatWriter(callback);
    }
    throw unknown(targetType, FormatType.JSON);
  }

  private static FormatWriter<?> atom(Class<?> targetType) {
    if (targetType.equals(EdmDataServices.class)) {
      return new AtomServiceDocumentFormatWriter();
    } else if (targetType.equals(EntitiesResponse.class)) {
      return new AtomFeedFormatWriter() {
        @Override
        protected void writeProperty(XMLWriter2 writer, String name, EdmType type, Object value, boolean isDocumentElement, boolean writeType) {
          if (!writeEnumProperty(writer, d, m, name, type, value, writeType)) {
            super.writeProperty(writer, name, type, value, isDocumentElement, writeType);
          }
        }
      };
    } else if (targetType.equals(EntityResponse.class)) {
      return new AtomEntryFormatWriter() {
        @Override
        protected void writeProperty(XMLWriter2 writer, String name, EdmType type, Object value, boolean isDocumentElement, boolean writeType) {
          if (!writeEnumProperty(writer, d, m, name, type, value, writeType)) {
            super.writeProperty(writer, name, type, value, isDocumentElement, writeType);
          }
        }
      };
    } else if (targetType.equals(PropertyResponse.class)) {
      return new XmlPropertyFormatWriter();
    } else if (targetType.equals(SimpleResponse.class)) {
      return new AtomSimpleFormatWriter();
    } else if (Entry.class.isAssignableFrom(targetType)) {
      return new AtomRequestEntryFormatWriter();
    } else if (SingleLink.class.isAssignableFrom(targetType)) {
      return new AtomSingleLinkFormatWriter();
    } else if (SingleLinks.class.isAssignableFrom(targetType)) {
      return new AtomSingleLinksFormatWriter();
    } else if (targetType.equals(ComplexObjectResponse.class)) {
      return new AtomComplexFormatWriter();
    } else if (targetType.equals(CollectionResponse.class)) {
      return new AtomCollectionFormatWriter();
    } else if (targetType.equals(ErrorResponse.class)) {
      return new AtomErrorFormatWriter();
    }
    throw unknown(targetType, FormatType.ATOM);
  }

  /**
   * Writes an enum-typed property of an entity as <d:name m:type="ns.Enum">value</d:name> (the
   * member's value, as the JSON writers write it); false, writing nothing, for any other type.
   * d and m are the data and metadata namespaces of the Atom writer.
   */
  private static boolean writeEnumProperty(XMLWriter2 writer, String d, String m, String name, EdmType type, Object value, boolean writeType) {
    if (!(type instanceof EdmEnumType)) {
      return false;
    }
    Object memberValue = value instanceof OEnumObject ? ((OEnumObject) value).getValue() : value;
    writer.startElement(new QName2(d, name, "d"));
    if (writeType) {
      writer.writeAttribute(new QName2(m, "type", "m"), type.getFullyQualifiedTypeName());
    }
    if (memberValue == null) {
      writer.writeAttribute(new QName2(m, "null", "m"), "true");
    } else {
      writer.writeText(String.valueOf(memberValue));
    }
    writer.endElement(name);
    return true;
  }

  private static IllegalArgumentException unknown(Class<?> targetType, FormatType type) {
    return new IllegalArgumentException("Unable to locate format writer for " + targetType.getName() + " and format " + type);
  }
}
