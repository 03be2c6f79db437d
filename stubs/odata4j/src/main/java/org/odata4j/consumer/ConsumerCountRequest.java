// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerCountRequest: $count of an entity set
// (optionally cast to a derived type, filtered, limited by $top), with its state in protected
// fields; also a $batch part.
package org.odata4j.consumer;

import java.util.Map;

import org.odata4j.core.OBatchSupport;
import org.odata4j.core.OCountRequest;
import org.odata4j.core.ODataVersion;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.FormatType;

public class ConsumerCountRequest implements OCountRequest, OBatchSupport {

  protected final ODataClient client;
  protected final String baseUri;
  protected String entitySetName;
  protected String derivedType;
  protected Integer top;
  protected String filter;

  public ConsumerCountRequest(ODataClient client, String serviceRootUri) {
    this.client = client;
    this.baseUri = serviceRootUri;
  }

  public ConsumerCountRequest entitySetName(String entitySetName) {
    this.entitySetName = entitySetName;
    return this;
  }

  /** Counts only the entities of the given derived type (a type-cast segment). */
  public ConsumerCountRequest derivedType(String derivedType) {
    this.derivedType = derivedType;
    return this;
  }

  @Override
  public ConsumerCountRequest top(int top) {
    this.top = top;
    return this;
  }

  public ConsumerCountRequest filter(String filter) {
    this.filter = filter;
    return this;
  }

  protected ODataClientRequest buildRequest() {
    StringBuilder uri = new StringBuilder(baseUri);
    if (entitySetName != null) {
      uri.append(entitySetName).append('/');
      if (derivedType != null) {
        uri.append(derivedType).append('/');
      }
    }
    uri.append("$count");
    ODataClientRequest request = ODataClientRequest.get(uri.toString());
    if (top != null) {
      request = request.queryParam("$top", top.toString());
    }
    if (filter != null) {
      request = request.queryParam("$filter", filter);
    }
    return request;
  }

  @Override
  public int execute() throws ODataProducerException {
    return Integer.parseInt(client.requestBody(client.getFormatType(), buildRequest()).trim());
  }

  @Override
  public String formatRequest(FormatType formatType, Map<String, String> headers) {
    return ConsumerRequests.format(buildRequest(), headers, formatType);
  }

  @Override
  public Object getResult(ODataVersion version, Object payload, FormatType formatType) {
    return Integer.valueOf(payload.toString().trim());
  }
}
