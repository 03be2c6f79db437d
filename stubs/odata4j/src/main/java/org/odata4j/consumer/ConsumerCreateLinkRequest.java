// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerCreateLinkRequest: POST to
// Source(key)/$links/Nav with the target's URL; also a change-set part.
package org.odata4j.consumer;

import org.odata4j.core.OEntityId;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;

public class ConsumerCreateLinkRequest extends ConsumerModifyLinkRequest {

  private final OEntityId targetEntity;

  public ConsumerCreateLinkRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata,
      OEntityId sourceEntity, String targetNavProp, OEntityId targetEntity) {
    super(client, serviceRootUri, metadata, sourceEntity, targetNavProp);
    this.targetEntity = targetEntity;
  }

  protected ODataClientRequest buildRequest() {
    return ODataClientRequest.post(linksUri(null), toSingleLink(targetEntity));
  }

  @Override
  public Void execute() throws ODataProducerException {
    getClient().createLink(buildRequest());
    return null;
  }
}
