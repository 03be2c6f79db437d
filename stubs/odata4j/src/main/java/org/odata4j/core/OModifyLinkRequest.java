// Stand-in for the odata4j fork's org.odata4j.core.OModifyLinkRequest: a $links request (create,
// update or delete a link) that can also go into a change set.
package org.odata4j.core;

public interface OModifyLinkRequest extends OEntityRequest<Void>, OBatchSupport {
}
