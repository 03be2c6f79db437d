// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerCreateLinkRequest: POST to
// Source(key)/$links/Nav with the target's URL; also a change-set part.
package org.odata4j.consumer;

import java.util.Map;

import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OModifyLinkRequest;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.FormatType;

public class ConsumerCreateLinkRequest extends AbstractConsumerEntityRequest<Void> implements OModifyLinkRequest {

  private final String targetNavProp;
  private final OEntityId targetEntity;

  public ConsumerCreateLinkRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata,
      OEntityId sourceEntity, String targetNavProp, OEntityId targetEntity) {
    super(client, serviceRootUri, metadata, sourceEntity.getEntitySetName(), sourceEntity.getEntityKey());
    this.targetNavProp = targetNavProp;
    this.targetEntity = targetEntity;
  }

  protected ODataClientRequest buildRequest() {
    String path = ConsumerQueryLinksRequest.linksPath(targetNavProp, null).apply(getPath());
    return ODataClientRequest.post(getServiceRootUri() + path, toSingleLink(targetEntity));
  }

  @Override
  public Void execute() throws ODataProducerException {
    getClient().createLink(buildRequest());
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
