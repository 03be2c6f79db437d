// Stand-in for the odata4j fork's org.odata4j.core.OEntity: 0.7.0's entity plus the media type of
// a media-link entry's stream, taken from its OMediaStreamEntity extension.
package org.odata4j.core;

import java.util.List;

import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;

public interface OEntity extends OEntityId, OStructuralObject, OExtensible<OEntity> {

  EdmEntitySet getEntitySet();

  EdmEntityType getEntityType();

  String getEntityTag();

  List<OLink> getLinks();

  <T extends OLink> T getLink(String title, Class<T> linkClass);

  /** The content type of the media resource, or null when the entity is no media-link entry. */
  default String getMediaTypeForStream() {
    OMediaStreamEntity mediaStreamEntity = findExtension(OMediaStreamEntity.class);
    return mediaStreamEntity == null ? null : mediaStreamEntity.getMediaContentType();
  }
}
