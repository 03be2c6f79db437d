// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerUpdateLinkRequest: PUT to
// Source(key)/$links/Nav(oldKey) with the new target's URL; also a change-set part.
package org.odata4j.consumer;

import java.util.Map;

import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OModifyLinkRequest;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.FormatType;

public class ConsumerUpdateLinkRequest extends AbstractConsumerEntityRequest<Void> implements OModifyLinkRequest {

  private final String targetNavProp;
  private final Object[] oldTargetKeyValues;
  private final OEntityId newTargetEntity;

  public ConsumerUpdateLinkRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata,
      OEntityId sourceEntity, OEntityId newTargetEntity, String targetNavProp, Object... oldTargetKeyValues) {
    super(client, serviceRootUri, metadata, sourceEntity.getEntitySetName(), sourceEntity.getEntityKey());
    this.targetNavProp = targetNavProp;
    this.oldTargetKeyValues = oldTargetKeyValues;
    this.newTargetEntity = newTargetEntity;
  }

  protected ODataClientRequest buildRequest() {
    String path = ConsumerQueryLinksRequest.linksPath(targetNavProp, oldTargetKeyValues).apply(getPath());
    return ODataClientRequest.put(getServiceRootUri() + path, toSingleLink(newTargetEntity));
  }

  @Override
  public Void execute() throws ODataProducerException {
    getClient().updateLink(buildRequest());
    return null;
  }

  @Override
  public String formatRequest(FormatType formatType, Map<String, String> headers) {
    return ConsumerRequests.format(buildRequest(), headers, formatType);
  }

  @Override
  public Object getResult(ODataVersion version, Object payload, FormatType formatType) {
    return null;
  }
}
