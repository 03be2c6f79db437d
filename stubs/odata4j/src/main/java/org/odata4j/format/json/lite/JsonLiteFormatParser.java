// Stand-in for the odata4j fork's JSON-lite parsers (org.odata4j.format.json.lite): the common part
// of the readers of the OData V3 JSON light format written by JsonLiteFormatWriter. Types come from
// the metadata: the entity set named in the settings (or in "odata.metadata"), "odata.type" for a
// derived type, the settings' parse type for function results.
package org.odata4j.format.json.lite;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.odata4j.core.OCollection;
import org.odata4j.core.OCollections;
import org.odata4j.core.OComplexObjects;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OEnumObjects;
import org.odata4j.core.OLink;
import org.odata4j.core.OLinks;
import org.odata4j.core.OObject;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.core.OSimpleObjects;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmStructuralType;
import org.odata4j.edm.EdmType;
import org.odata4j.format.Settings;
import org.odata4j.internal.InternalUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class JsonLiteFormatParser {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  protected final Settings settings;

  protected JsonLiteFormatParser(Settings settings) {
    this.settings = settings;
  }

  protected static JsonNode readTree(Reader reader) {
    try {
      JsonNode node = MAPPER.readTree(reader);
      if (node == null) {
        throw new IllegalArgumentException("empty JSON payload");
      }
      return node;
    } catch (IOException e) {
      throw new IllegalArgumentException("not a JSON payload: " + e.getMessage(), e);
    }
  }

  /** The part of "odata.metadata" after '#', or null. */
  protected static String metadataFragment(JsonNode node) {
    JsonNode metadata = node.get(JsonLiteFormatWriter.METADATA);
    if (metadata == null || !metadata.isTextual()) {
      return null;
    }
    String url = metadata.asText();
    int hash = url.indexOf('#');
    return hash < 0 ? null : url.substring(hash + 1);
  }

  /** The entity set of the settings, else the one named in "odata.metadata" ("Set" or "Set/@Element"). */
  protected EdmEntitySet entitySet(JsonNode node) {
    if (settings.metadata == null) {
      return null;
    }
    if (settings.entitySetName != null) {
      EdmEntitySet set = settings.metadata.findEdmEntitySet(settings.entitySetName);
      if (set != null) {
        return set;
      }
    }
    String fragment = node == null ? null : metadataFragment(node);
    if (fragment != null) {
      int slash = fragment.indexOf('/');
      return settings.metadata.findEdmEntitySet(slash < 0 ? fragment : fragment.substring(0, slash));
    }
    return null;
  }

  protected OEntity parseEntity(JsonNode node, EdmEntitySet entitySet) {
    if (entitySet == null) {
      throw new IllegalArgumentException("no entity set known for the JSON entity");
    }
    EdmEntityType entityType = entitySet.getType();
    JsonNode typeName = node.get(JsonLiteFormatWriter.TYPE);
    if (typeName != null && typeName.isTextual()) {
      EdmType derived = settings.metadata.findEdmEntityType(typeName.asText());
      if (derived instanceof EdmEntityType) {
        entityType = (EdmEntityType) derived;
      }
    }
    List<OProperty<?>> properties = parseProperties(node, entityType);
    List<OLink> links = new ArrayList<OLink>();
    for (EdmNavigationProperty navProperty : entityType.getNavigationProperties()) {
      String name = navProperty.getName();
      String relation = "http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + name;
      JsonNode value = node.get(name);
      JsonNode bind = node.get(name + JsonLiteFormatWriter.BIND);
      EdmEntitySet targetSet = settings.metadata.getEdmEntitySet(navProperty.getToRole().getType());
      if (value != null && value.isArray()) {
        List<OEntity> related = new ArrayList<OEntity>();
        for (JsonNode item : value) {
          related.add(parseEntity(item, targetSet));
        }
        JsonNode next = node.get(name + JsonLiteFormatWriter.NEXT_LINK_SUFFIX);
        String nextLink = next == null || next.isNull() ? null : next.asText();
        links.add(OLinks.relatedEntitiesInline(relation, name, nextLink, related, skipToken(nextLink), null));
      } else if (value != null && value.isObject()) {
        links.add(OLinks.relatedEntityInline(relation, name, null, parseEntity(value, targetSet)));
      } else if (value != null && value.isNull()) {
        links.add(OLinks.relatedEntityInline(relation, name, null, null));
      } else if (bind != null && bind.isTextual()) {
        links.add(OLinks.relatedEntity(relation, name, bind.asText()));
      } else if (bind != null && bind.isArray()) {
        for (JsonNode href : bind) {
          links.add(OLinks.relatedEntity(relation, name, href.asText()));
        }
      }
    }
    OEntityKey key = null;
    if (!entityType.getKeys().isEmpty() && hasKeyProperties(properties, entityType.getKeys())) {
      key = OEntityKey.infer(entitySet, properties);
    } else if (settings.entityKey != null) {
      key = settings.entityKey;
    }
    if (key == null) {
      return OEntities.createRequest(entitySet, properties, links);
    }
    return OEntities.create(entitySet, entityType, key, properties, links);
  }

  /** The decoded $skiptoken of a next link, or null. */
  protected static String skipToken(String nextLink) {
    if (nextLink == null) {
      return null;
    }
    int index = nextLink.indexOf("$skiptoken=");
    if (index < 0) {
      return null;
    }
    String token = nextLink.substring(index + "$skiptoken=".length());
    int end = token.indexOf('&');
    try {
      return URLDecoder.decode(end < 0 ? token : token.substring(0, end), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static boolean hasKeyProperties(List<OProperty<?>> properties, List<String> keys) {
    int found = 0;
    for (OProperty<?> property : properties) {
      if (keys.contains(property.getName()) && property.getValue() != null) {
        found++;
      }
    }
    return found == keys.size();
  }

  /**
   * The properties of the structural type present in the node (absent ones are left out). An enum
   * property X may come as its ordinal under "XValue", as clients send single enums.
   */
  protected List<OProperty<?>> parseProperties(JsonNode node, EdmStructuralType type) {
    List<OProperty<?>> properties = new ArrayList<OProperty<?>>();
    for (EdmProperty property : type.getProperties()) {
      if (node.has(property.getName())) {
        properties.add(parseProperty(property.getName(), property.getType(), node.get(property.getName())));
      } else if (property.getType() instanceof EdmEnumType && node.has(property.getName() + "Value")) {
        properties.add(parseProperty(property.getName(), property.getType(), node.get(property.getName() + "Value")));
      }
    }
    return properties;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected OProperty<?> parseProperty(String name, EdmType type, JsonNode value) {
    if (type instanceof EdmComplexType) {
      if (value == null || value.isNull()) {
        return OProperties.complex(name, (EdmComplexType) type, null);
      }
      return OProperties.complex(name, (EdmComplexType) type, parseProperties(value, (EdmComplexType) type));
    }
    if (type instanceof EdmCollectionType) {
      return OProperties.collection(name, (EdmCollectionType) type, parseCollection(value, ((EdmCollectionType) type).getItemType()));
    }
    if (type instanceof EdmEnumType) {
      return OProperties.enum_(name, (EdmEnumType) type, parseEnum((EdmEnumType) type, value));
    }
    EdmSimpleType simpleType = type instanceof EdmSimpleType ? (EdmSimpleType) type : EdmSimpleType.STRING;
    return OProperties.simple(name, simpleType, parseSimple(simpleType, value));
  }

  /** The ordinal of an enum value, sent as a number or a (numeric or member name) string. */
  protected static Integer parseEnum(EdmEnumType type, JsonNode value) {
    if (value == null || value.isNull()) {
      return null;
    }
    if (value.isNumber()) {
      return value.asInt();
    }
    String text = value.asText();
    if (type.findMember(text) != null && type.findMember(text).getValue() != null) {
      return Integer.valueOf(type.findMember(text).getValue());
    }
    return Integer.valueOf(text);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected static Object parseSimple(EdmSimpleType type, JsonNode value) {
    if (value == null || value.isNull()) {
      return null;
    }
    String text = value.asText();
    if ((EdmSimpleType.DOUBLE.equals(type) || EdmSimpleType.SINGLE.equals(type)) && text.endsWith("INF")) {
      text = text.startsWith("-") ? "-Infinity" : "Infinity";
    }
    if (EdmSimpleType.STRING.equals(type)) {
      return value.isTextual() ? text : value.toString();
    }
    // verbose JSON (an error's fault) writes date-times as /Date(ms)/
    if (EdmSimpleType.DATETIME.equals(type) && text.startsWith("/Date(")) {
      return InternalUtil.parseDateTimeFromJson(text);
    }
    if (EdmSimpleType.DATETIMEOFFSET.equals(type) && text.startsWith("/Date(")) {
      return InternalUtil.parseDateTimeOffsetFromJson(text);
    }
    return OSimpleObjects.parse(type, text).getValue();
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected OCollection<? extends OObject> parseCollection(JsonNode array, EdmType itemType) {
    OCollection.Builder builder = OCollections.newBuilder(itemType);
    if (array == null || array.isNull()) {
      return builder.build();
    }
    for (JsonNode item : array) {
      builder.add(parseItem(item, itemType));
    }
    return builder.build();
  }

  /** One item of a collection: an entity, a complex object, an enum value or a simple value. */
  protected OObject parseItem(JsonNode item, EdmType itemType) {
    if (itemType instanceof EdmEntityType) {
      return parseEntity(item, settings.metadata.getEdmEntitySet((EdmEntityType) itemType));
    }
    if (itemType instanceof EdmComplexType) {
      return OComplexObjects.create((EdmComplexType) itemType, parseProperties(item, (EdmComplexType) itemType));
    }
    if (itemType instanceof EdmEnumType) {
      return OEnumObjects.create((EdmEnumType) itemType, parseEnum((EdmEnumType) itemType, item));
    }
    EdmSimpleType<?> simpleType = itemType instanceof EdmSimpleType ? (EdmSimpleType<?>) itemType : EdmSimpleType.STRING;
    return OSimpleObjects.create(simpleType, parseSimple(simpleType, item));
  }

  /**
   * The type a result payload holds: the settings' parse type, else the type named in
   * "odata.metadata" ("NS.Type", "Edm.Int32", "Collection(NS.Type)").
   */
  protected EdmType resultType(JsonNode node) {
    if (settings.parseType != null) {
      return settings.parseType;
    }
    String fragment = metadataFragment(node);
    if (fragment == null) {
      return null;
    }
    return resolveType(fragment);
  }

  protected EdmType resolveType(String name) {
    if (name.startsWith("Collection(") && name.endsWith(")")) {
      EdmType item = resolveType(name.substring("Collection(".length(), name.length() - 1));
      return item == null ? null : new EdmCollectionType(EdmProperty.CollectionKind.Collection, item);
    }
    EdmType simple = EdmType.getSimple(name);
    if (simple != null || settings.metadata == null) {
      return simple;
    }
    EdmType type = settings.metadata.findEdmComplexType(name);
    if (type == null) {
      type = settings.metadata.findEdmEntityType(name);
    }
    if (type == null) {
      EdmEntitySet set = settings.metadata.findEdmEntitySet(name.endsWith("/@Element") ? name.substring(0, name.length() - 9) : name);
      type = set == null ? null : set.getType();
    }
    return type;
  }
}
