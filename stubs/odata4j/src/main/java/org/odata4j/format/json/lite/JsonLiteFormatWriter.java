// Stand-in for the odata4j fork's JSON-lite writers (org.odata4j.format.json.lite): the common part
// of every writer of the OData V3 JSON light format ("application/json;odata=minimalmetadata").
// A payload is one JSON object without the verbose "d" wrapper; a response names its metadata URL
// ("odata.metadata": "<service root>$metadata#<set or type>"); each entity and complex object
// starts with its "odata.type" (readers of the project find a payload's type by it), then carries
// its properties directly, expanded navigation properties inline, and in requests links to existing
// entities as "<nav>@odata.bind". Int64 and Decimal values are strings, date and time values ISO
// 8601 strings, enum values their ordinal.
package org.odata4j.format.json.lite;

import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.odata4j.core.OCollection;
import org.odata4j.core.OComplexObject;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEnumObject;
import org.odata4j.core.OLink;
import org.odata4j.core.OObject;
import org.odata4j.core.OProperty;
import org.odata4j.core.ORelatedEntitiesLinkInline;
import org.odata4j.core.ORelatedEntityLinkInline;
import org.odata4j.core.OSimpleObject;
import org.odata4j.core.UnsignedByte;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmType;
import org.odata4j.format.FormatWriter;
import org.odata4j.format.json.JsonWriter;
import org.odata4j.internal.InternalUtil;

public abstract class JsonLiteFormatWriter<T> implements FormatWriter<T> {

  public static final String CONTENT_TYPE = "application/json;odata=minimalmetadata;streaming=true;charset=utf-8";
  public static final String METADATA = "odata.metadata";
  public static final String TYPE = "odata.type";
  public static final String COUNT = "odata.count";
  public static final String NEXT_LINK = "odata.nextLink";
  public static final String ERROR = "odata.error";
  public static final String BIND = "@odata.bind";
  public static final String VALUE = "value";
  /** Annotation of an inline collection that holds only its first page: the URL of the next. */
  public static final String NEXT_LINK_SUFFIX = "@odata.nextLink";

  private final String jsonpCallback;

  protected JsonLiteFormatWriter(String jsonpCallback) {
    this.jsonpCallback = jsonpCallback;
  }

  /** Writes the payload object (the writer is positioned where a JSON value may start). */
  protected abstract void writeContent(UriInfo uriInfo, JsonWriter jw, T target);

  @Override
  public String getContentType() {
    return CONTENT_TYPE;
  }

  @Override
  public void write(UriInfo uriInfo, Writer w, T target) {
    JsonWriter jw = new JsonWriter(w);
    if (jsonpCallback != null) {
      jw.startCallback(jsonpCallback);
    }
    writeContent(uriInfo, jw, target);
    if (jsonpCallback != null) {
      jw.endCallback();
    }
  }

  /** Whether the UriInfo has a service root (request bodies and messages have none). */
  protected static boolean hasBaseUri(UriInfo uriInfo) {
    return uriInfo != null && uriInfo.getBaseUri() != null && !uriInfo.getBaseUri().toString().isEmpty();
  }

  /** Writes "odata.metadata" and returns true, or nothing (false) when there is no base URI. */
  protected boolean writeMetadataUrl(UriInfo uriInfo, JsonWriter jw, String fragment) {
    if (!hasBaseUri(uriInfo)) {
      return false;
    }
    jw.writeName(METADATA);
    jw.writeString(baseUri(uriInfo) + "$metadata" + (fragment == null ? "" : "#" + fragment));
    return true;
  }

  /** The service root, ending with "/". */
  protected static String baseUri(UriInfo uriInfo) {
    String base = uriInfo.getBaseUri().toString();
    return base.endsWith("/") ? base : base + "/";
  }

  protected static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Writes the members of an entity (no braces); returns whether anything was written. */
  protected boolean writeEntityMembers(UriInfo uriInfo, JsonWriter jw, OEntity entity, EdmEntitySet entitySet,
      boolean isResponse, boolean first) {
    boolean isFirst = first;
    EdmType type = entity.getEntityType() != null ? entity.getEntityType() : entitySet != null ? entitySet.getType() : null;
    if (type != null) {
      isFirst = separator(jw, isFirst);
      jw.writeName(TYPE);
      jw.writeString(type.getFullyQualifiedTypeName());
    }
    isFirst = writeProperties(jw, entity.getProperties(), isFirst);
    if (entity.getLinks() != null) {
      for (OLink link : entity.getLinks()) {
        if (link.isInline()) {
          isFirst = separator(jw, isFirst);
          jw.writeName(link.getTitle());
          if (link.isCollection()) {
            jw.startArray();
            List<OEntity> related = ((ORelatedEntitiesLinkInline) link).getRelatedEntities();
            if (related != null) {
              boolean firstItem = true;
              for (OEntity relatedEntity : related) {
                firstItem = separator(jw, firstItem);
                writeEntity(uriInfo, jw, relatedEntity, relatedEntity.getEntitySet(), isResponse);
              }
            }
            jw.endArray();
            if (link.getSkipToken() != null && hasBaseUri(uriInfo) && entity.getEntitySet() != null) {
              jw.writeSeparator();
              jw.writeName(link.getTitle() + NEXT_LINK_SUFFIX);
              jw.writeString(baseUri(uriInfo) + InternalUtil.getEntityRelId(entity) + "/" + link.getTitle()
                  + "?$skiptoken=" + encode(link.getSkipToken()));
            }
          } else {
            OEntity relatedEntity = ((ORelatedEntityLinkInline) link).getRelatedEntity();
            if (relatedEntity == null) {
              jw.writeNull();
            } else {
              writeEntity(uriInfo, jw, relatedEntity, relatedEntity.getEntitySet(), isResponse);
            }
          }
        } else if (!isResponse && link.getHref() != null) {
          isFirst = separator(jw, isFirst);
          jw.writeName(link.getTitle() + BIND);
          jw.writeString(link.getHref());
        }
      }
    }
    return !isFirst;
  }

  protected void writeEntity(UriInfo uriInfo, JsonWriter jw, OEntity entity, EdmEntitySet entitySet, boolean isResponse) {
    jw.startObject();
    writeEntityMembers(uriInfo, jw, entity, entitySet, isResponse, true);
    jw.endObject();
  }

  /** Writes name/value pairs; returns the new "first" state. */
  protected boolean writeProperties(JsonWriter jw, List<OProperty<?>> properties, boolean first) {
    boolean isFirst = first;
    if (properties != null) {
      for (OProperty<?> property : properties) {
        isFirst = separator(jw, isFirst);
        jw.writeName(property.getName());
        writeValue(jw, property.getType(), property.getValue());
      }
    }
    return isFirst;
  }

  protected static boolean separator(JsonWriter jw, boolean first) {
    if (!first) {
      jw.writeSeparator();
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  protected void writeValue(JsonWriter jw, EdmType type, Object value) {
    if (value instanceof OSimpleObject) {
      value = ((OSimpleObject<?>) value).getValue();
    } else if (value instanceof OEnumObject) {
      value = ((OEnumObject) value).getValue();
    }
    if (value == null) {
      jw.writeNull();
    } else if (type instanceof EdmEnumType) {
      jw.writeRaw(String.valueOf(value));
    } else if (type instanceof EdmCollectionType) {
      writeCollectionArray(jw, (EdmCollectionType) type, (OCollection<? extends OObject>) value);
    } else if (type instanceof EdmComplexType || value instanceof OComplexObject) {
      List<OProperty<?>> properties = value instanceof OComplexObject ? ((OComplexObject) value).getProperties()
          : (List<OProperty<?>>) value;
      writeComplexObject(jw, value instanceof OComplexObject ? ((OComplexObject) value).getType() : type, properties);
    } else if (EdmSimpleType.BINARY.equals(type)) {
      jw.writeString(Base64.getEncoder().encodeToString(value instanceof byte[] ? (byte[]) value : toBytes((Byte[]) value)));
    } else if (EdmSimpleType.BOOLEAN.equals(type)) {
      jw.writeBoolean((Boolean) value);
    } else if (EdmSimpleType.BYTE.equals(type)) {
      jw.writeNumber(((UnsignedByte) value).intValue());
    } else if (EdmSimpleType.SBYTE.equals(type) || EdmSimpleType.INT16.equals(type) || EdmSimpleType.INT32.equals(type)) {
      jw.writeRaw(String.valueOf(((Number) value).intValue()));
    } else if (EdmSimpleType.INT64.equals(type)) {
      jw.writeString(value.toString());
    } else if (EdmSimpleType.DECIMAL.equals(type)) {
      jw.writeString(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
    } else if (EdmSimpleType.DOUBLE.equals(type) || EdmSimpleType.SINGLE.equals(type)) {
      double d = ((Number) value).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) {
        jw.writeString(Double.isNaN(d) ? "NaN" : d > 0 ? "INF" : "-INF");
      } else {
        jw.writeRaw(value.toString());
      }
    } else if (EdmSimpleType.DATETIME.equals(type)) {
      jw.writeString(InternalUtil.formatDateTimeForXml((LocalDateTime) value));
    } else if (EdmSimpleType.DATETIMEOFFSET.equals(type)) {
      jw.writeString(InternalUtil.formatDateTimeOffsetForXml((DateTime) value));
    } else if (EdmSimpleType.TIME.equals(type)) {
      jw.writeString(InternalUtil.formatTimeForXml((LocalTime) value));
    } else {
      jw.writeString(value.toString());
    }
  }

  /** A complex value: {"odata.type": "NS.Type", properties...}. */
  protected void writeComplexObject(JsonWriter jw, EdmType type, List<OProperty<?>> properties) {
    jw.startObject();
    boolean first = true;
    if (type != null) {
      jw.writeName(TYPE);
      jw.writeString(type.getFullyQualifiedTypeName());
      first = false;
    }
    writeProperties(jw, properties, first);
    jw.endObject();
  }

  private static byte[] toBytes(Byte[] value) {
    byte[] bytes = new byte[value.length];
    for (int i = 0; i < value.length; i++) {
      bytes[i] = value[i];
    }
    return bytes;
  }

  protected void writeCollectionArray(JsonWriter jw, EdmCollectionType type, OCollection<? extends OObject> collection) {
    jw.startArray();
    if (collection != null) {
      boolean first = true;
      Iterator<? extends OObject> it = collection.iterator();
      while (it.hasNext()) {
        OObject item = it.next();
        first = separator(jw, first);
        if (item instanceof OEntity) {
          OEntity entity = (OEntity) item;
          writeEntity(null, jw, entity, entity.getEntitySet(), true);
        } else {
          writeValue(jw, type.getItemType(), item);
        }
      }
    }
    jw.endArray();
  }
}
