// Stand-in for the odata4j fork's org.odata4j.core.OMediaStreamEntity: the extension of a media-link
// entry that tells the content type and entity tag of its media resource.
package org.odata4j.core;

public interface OMediaStreamEntity extends OExtension<OEntity> {

  String getMediaContentType();

  String getMediaEntityTag();
}
