// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerDeleteLinkRequest: DELETE of
// Source(key)/$links/Nav(targetKey); also a change-set part.
package org.odata4j.consumer;

import org.odata4j.core.OEntityId;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;

public class ConsumerDeleteLinkRequest extends ConsumerModifyLinkRequest {

  private final Object[] targetKeyValues;

  public ConsumerDeleteLinkRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata,
      OEntityId sourceEntity, String targetNavProp, Object... targetKeyValues) {
    super(client, serviceRootUri, metadata, sourceEntity, targetNavProp);
    this.targetKeyValues = targetKeyValues;
  }

  protected ODataClientRequest buildRequest() {
    return ODataClientRequest.delete(linksUri(targetKeyValues));
  }

  @Override
  public Void execute() throws ODataProducerException {
    getClient().deleteLink(buildRequest());
    return null;
  }
}
