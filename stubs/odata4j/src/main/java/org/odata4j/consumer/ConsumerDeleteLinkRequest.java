// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerDeleteLinkRequest: DELETE of
// Source(key)/$links/Nav(targetKey); also a change-set part.
package org.odata4j.consumer;

import java.util.Map;

import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OModifyLinkRequest;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.FormatType;

public class ConsumerDeleteLinkRequest extends AbstractConsumerEntityRequest<Void> implements OModifyLinkRequest {

  private final String targetNavProp;
  private final Object[] targetKeyValues;

  public ConsumerDeleteLinkRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata,
      OEntityId sourceEntity, String targetNavProp, Object... targetKeyValues) {
    super(client, serviceRootUri, metadata, sourceEntity.getEntitySetName(), sourceEntity.getEntityKey());
    this.targetNavProp = targetNavProp;
    this.targetKeyValues = targetKeyValues;
  }

  protected ODataClientRequest buildRequest() {
    String path = ConsumerQueryLinksRequest.linksPath(targetNavProp, targetKeyValues).apply(getPath());
    return ODataClientRequest.delete(getServiceRootUri() + path);
  }

  @Override
  public Void execute() throws ODataProducerException {
    getClient().deleteLink(buildRequest());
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
