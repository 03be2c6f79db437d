// Not a stand-in itself: the part that the stand-ins ConsumerCreateLinkRequest, ConsumerUpdateLinkRequest
// and ConsumerDeleteLinkRequest share, a request on Source(key)/$links/Nav that is also a change-set part.
package org.odata4j.consumer;

import java.util.Map;

import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OModifyLinkRequest;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.format.FormatType;

abstract class ConsumerModifyLinkRequest extends AbstractConsumerEntityRequest<Void> implements OModifyLinkRequest {

  private final String targetNavProp;

  ConsumerModifyLinkRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata,
      OEntityId sourceEntity, String targetNavProp) {
    super(client, serviceRootUri, metadata, sourceEntity.getEntitySetName(), sourceEntity.getEntityKey());
    this.targetNavProp = targetNavProp;
  }

  /** The URL of Source(key)/$links/Nav, with (targetKey) after it when key values are given. */
  protected String linksUri(Object[] targetKeyValues) {
    return getServiceRootUri() + ConsumerQueryLinksRequest.linksPath(targetNavProp, targetKeyValues).apply(getPath());
  }

  protected abstract ODataClientRequest buildRequest();

  @Override
  public String formatRequest(FormatType formatType, Map<String, String> headers) {
    return ConsumerRequests.format(buildRequest(), headers, formatType);
  }

  @Override
  public Object getResult(ODataVersion version, Object payload, FormatType formatType) {
    return null;
  }
}
