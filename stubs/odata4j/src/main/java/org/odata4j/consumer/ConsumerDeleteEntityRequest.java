// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerDeleteEntityRequest: DELETE of an
// entity (If-Match when given), of a derived type when the mapping names one; also a $batch part.
package org.odata4j.consumer;

import java.util.Map;

import org.odata4j.core.OEntityDeleteRequest;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.ODataVersion;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.FormatType;
import org.odata4j.internal.FeedCustomizationMapping;

public class ConsumerDeleteEntityRequest extends AbstractConsumerEntityRequest<Void> implements OEntityDeleteRequest {

  protected String ifMatch;

  public ConsumerDeleteEntityRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata,
      String entitySetName, OEntityKey key, String ifMatch) {
    super(client, serviceRootUri, metadata, entitySetName, key);
    this.ifMatch = ifMatch;
  }

  /** fcMapping.entityTypeFQName, when set, addresses the entity as that derived type. */
  public ConsumerDeleteEntityRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata,
      String entitySetName, OEntityKey key, String ifMatch, FeedCustomizationMapping fcMapping) {
    super(client, serviceRootUri, metadata, entitySetName, fcMapping == null ? null : fcMapping.entityTypeFQName, key);
    this.ifMatch = ifMatch;
  }

  protected ODataClientRequest buildRequest() {
    ODataClientRequest request = ODataClientRequest.delete(getServiceRootUri() + getPath());
    if (ifMatch != null) {
      request = request.header("If-Match", ifMatch);
    }
    return request;
  }

  @Override
  public Void execute() throws ODataProducerException {
    getClient().deleteEntity(buildRequest());
    return null;
  }

  @Override
  public OEntityDeleteRequest ifMatch(String precondition) {
    ifMatch = precondition;
    return this;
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
