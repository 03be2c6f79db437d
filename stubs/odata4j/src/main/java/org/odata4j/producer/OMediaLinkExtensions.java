// Stand-in for the odata4j fork's org.odata4j.producer.OMediaLinkExtensions: the producer extension
// that makes a media-link extension for a request context.
package org.odata4j.producer;

import org.odata4j.core.OExtension;

public interface OMediaLinkExtensions extends OExtension<ODataProducer> {

  OMediaLinkExtension create(ODataContext context);
}
