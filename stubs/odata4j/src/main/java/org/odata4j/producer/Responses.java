// Stand-in for the odata4j fork's org.odata4j.producer.Responses: 0.7.0's response factories, plus
// entities with a long total count, collections capped at a maximum page size, and streams.
package org.odata4j.producer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.odata4j.core.OCollection;
import org.odata4j.core.OCollections;
import org.odata4j.core.OComplexObject;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OError;
import org.odata4j.core.OObject;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmSimpleType;

public class Responses {

  private Responses() {
  }

  public static EntitiesResponse entities(final List<OEntity> entities, final EdmEntitySet entitySet,
      final Integer inlineCount, final String skipToken) {
    return new EntitiesResponse() {
      @Override
      public List<OEntity> getEntities() {
        return entities;
      }

      @Override
      public EdmEntitySet getEntitySet() {
        return entitySet;
      }

      @Override
      public Integer getInlineCount() {
        return inlineCount;
      }

      @Override
      public String getSkipToken() {
        return skipToken;
      }
    };
  }

  /**
   * @param totalCount the $inlinecount (all pages), null when not asked for
   * @param pageCount the number of entities on this page (the size of the list; the response
   *     reports it through getEntities())
   */
  public static EntitiesResponse entities(List<OEntity> entities, EdmEntitySet entitySet, Long totalCount,
      int pageCount, String skipToken) {
    return entities(entities, entitySet, totalCount == null ? null : Integer.valueOf(totalCount.intValue()), skipToken);
  }

  public static CountResponse count(final long count) {
    return new CountResponse() {
      @Override
      public long getCount() {
        return count;
      }
    };
  }

  public static EntityResponse entity(final OEntity entity) {
    return new EntityResponse() {
      @Override
      public OEntity getEntity() {
        return entity;
      }
    };
  }

  public static PropertyResponse property(final OProperty<?> property) {
    return new PropertyResponse() {
      @Override
      public OProperty<?> getProperty() {
        return property;
      }
    };
  }

  public static SimpleResponse simple(EdmSimpleType<?> type, Object value) {
    return simple(type, null, value);
  }

  @SuppressWarnings("rawtypes")
  public static SimpleResponse simple(final EdmSimpleType<?> type, final String name, final Object value) {
    return new SimpleResponse() {
      @Override
      public EdmSimpleType getType() {
        return type;
      }

      @Override
      public Object getValue() {
        return value;
      }

      @Override
      public String getName() {
        return name;
      }
    };
  }

  public static <T extends OEntityId> EntityIdResponse singleId(T entityId) {
    List<OEntityId> ids = new ArrayList<OEntityId>();
    ids.add(entityId);
    return ids(EdmMultiplicity.ONE, ids);
  }

  public static <T extends OEntityId> EntityIdResponse multipleIds(Iterable<T> entityIds) {
    List<OEntityId> ids = new ArrayList<OEntityId>();
    for (T id : entityIds) {
      ids.add(id);
    }
    return ids(EdmMultiplicity.MANY, ids);
  }

  private static EntityIdResponse ids(final EdmMultiplicity multiplicity, final Collection<OEntityId> ids) {
    return new EntityIdResponse() {
      @Override
      public EdmMultiplicity getMultiplicity() {
        return multiplicity;
      }

      @Override
      public Collection<OEntityId> getEntities() {
        return ids;
      }
    };
  }

  public static ComplexObjectResponse complexObject(final OComplexObject complexObject, final String complexObjectName) {
    return new ComplexObjectResponse() {
      @Override
      public OComplexObject getObject() {
        return complexObject;
      }

      @Override
      public String getComplexObjectName() {
        return complexObjectName;
      }
    };
  }

  public static <T extends OObject> CollectionResponse<?> collection(OCollection<T> collection) {
    return collection(collection, null, null, null, null);
  }

  public static <T extends OObject> CollectionResponse<?> collection(final OCollection<T> collection,
      final EdmEntitySet entitySet, final Integer inlineCount, final String skipToken, final String collectionName) {
    return new CollectionResponse<T>() {
      @Override
      public OCollection<T> getCollection() {
        return collection;
      }

      @Override
      public String getCollectionName() {
        return collectionName;
      }

      @Override
      public Integer getInlineCount() {
        return inlineCount;
      }

      @Override
      public String getSkipToken() {
        return skipToken;
      }

      @Override
      public EdmEntitySet getEntitySet() {
        return entitySet;
      }
    };
  }

  /**
   * A collection of at most maxPageSize items (all of them when maxPageSize is null); the
   * inline count still tells the size before the cut.
   */
  public static <T extends OObject> CollectionResponse<?> collection(OCollection<T> collection, EdmEntitySet entitySet,
      Long inlineCount, Integer maxPageSize, String skipToken, String collectionName) {
    OCollection<T> page = collection;
    if (maxPageSize != null && collection.size() > maxPageSize) {
      OCollection.Builder<T> builder = OCollections.newBuilder(collection.getType());
      int n = 0;
      for (T item : collection) {
        if (n++ == maxPageSize) {
          break;
        }
        builder.add(item);
      }
      page = builder.build();
    }
    return collection(page, entitySet, inlineCount == null ? null : Integer.valueOf(inlineCount.intValue()),
        skipToken, collectionName);
  }

  public static ErrorResponse error(final OError error) {
    return new ErrorResponse() {
      @Override
      public OError getError() {
        return error;
      }
    };
  }

  public static StreamResponse stream(final InputStream stream, final String mediaType, final String entityTag) {
    return new StreamResponse() {
      @Override
      public InputStream getStream() {
        return stream;
      }

      @Override
      public String getMediaType() {
        return mediaType;
      }

      @Override
      public String getEntityTag() {
        return entityTag;
      }
    };
  }
}
