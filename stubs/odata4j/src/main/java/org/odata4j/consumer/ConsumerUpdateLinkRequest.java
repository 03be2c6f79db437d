// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerUpdateLinkRequest: PUT to
// Source(key)/$links/Nav(oldKey) with the new target's URL; also a change-set part.
package org.odata4j.consumer;

import org.odata4j.core.OEntityId;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;

public class ConsumerUpdateLinkRequest extends ConsumerModifyLinkRequest {

  private final Object[] oldTargetKeyValues;
  private final OEntityId newTargetEntity;

  public ConsumerUpdateLinkRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata,
      OEntityId sourceEntity, OEntityId newTargetEntity, String targetNavProp, Object... oldTargetKeyValues) {
    super(client, serviceRootUri, metadata, sourceEntity, targetNavProp);
    this.oldTargetKeyValues = oldTargetKeyValues;
    this.newTargetEntity = newTargetEntity;
  }

  protected ODataClientRequest buildRequest() {
    return ODataClientRequest.put(linksUri(oldTargetKeyValues), toSingleLink(newTargetEntity));
  }

  @Override
  public Void execute() throws ODataProducerException {
    getClient().updateLink(buildRequest());
    return null;
  }
}
