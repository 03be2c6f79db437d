package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.commons.utils.HttpHeaders;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata4j.core.client.response.ODataClientResponseImpl;
import com.calvelio.osa.odata4j.core.utils.EdmxUtils;

import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.core4j.Enumerable;
import org.odata4j.consumer.AbstractConsumerEntityRequest;
import org.odata4j.consumer.ConsumerBatchRequestHelper;
import org.odata4j.consumer.ODataClient;
import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.consumer.ODataClientResponse;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntityGetRequest;
import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.Entry;
import org.odata4j.format.Feed;
import org.odata4j.format.FormatParser;
import org.odata4j.format.FormatParserFactory;
import org.odata4j.format.FormatType;
import org.odata4j.format.Settings;
import org.odata4j.internal.EntitySegment;
import org.odata4j.internal.InternalUtil;

/**
 * Wrapper class to wrap father's protected attributes.
 * Represents an ODataConsumer request for an individual entity 
 * with the specified entityset QN referenced by its key.
 * Supports OData query options ($select and $expand).
 * 
 *
 */
public class GetEntityRequestWrapper<T> extends AbstractConsumerEntityRequest<T> implements OEntityGetRequest<T>, BatchSupport {

  
  /**
   * Headers exposed through BatchSupport. These are separate from customHeaders, which
   * formatRequest uses.
   */
  private Map<String, String> headers = new HashMap<String, String>();
  /**
   * Target class that InternalUtil.toEntity uses when it converts the parsed entry.
   */
  private final Class<T> entityType;
  /** Used in getRequest to build the request URI */
  protected String select;
  /** Used in getRequest to build the request URI */
  protected String expand;
  /** Used in formatRequest to add custom headers */
  protected Map<String, String> customHeaders = new LinkedHashMap<String, String>();

  /**
   * getRequest and getResult read the path from getSegments(). The first segment of that path
   * names the entity set.
   */
  public GetEntityRequestWrapper(ODataClient client, Class<T> entityType, final String serviceRootUri, EdmDataServices metadata,
      String entitySetName, String entityCast, final OEntityKey key) {
    super(client, serviceRootUri, metadata, entitySetName, entityCast, key);
    this.entityType = entityType;
  }

  /**
   * Selects one or more properties to be included in the returned entity.
   *
   * @param select
   *          a select option
   * @return an OEntityGetRequest that will return the entity with the
   *         selected properties
   */
  public GetEntityRequestWrapper<T> select(String select) {
    // Stored on this class, not the parent. getRequest adds it as $select only when it is
    // non-null.
    this.select = select;
    return this;
  }

  /**
   * Selects one or more properties to be expanded inline within the returned
   * entity.
   *
   * @param expand
   *          a expand option
   * @return an OEntityGetRequest that will return the entity and its related
   *         entities expanded in the response
   */
  public GetEntityRequestWrapper<T> expand(String expand) {
    // getRequest adds this as $expand only when it is non-null.
    this.expand = expand;
    return this;
  }

  @Override
  public T execute() throws ODataProducerException {
    // Starts from an empty header map, so customHeaders take effect only in batch formatting
    // through formatRequest, not in direct execution.
    ODataClientRequest request = this.getRequest(new HashMap<String, String>());
    ODataClientResponse response = this.getClient().getEntity(request);
    return this.getResult(response);
  }
  
  @SuppressWarnings(value = "unused")
  @Deprecated
  public InputStream getStream() throws ODataProducerException {
    ODataClientRequest request = this.getRequest(new HashMap<String, String>());
    EdmEntitySet entitySet = getMetadata().getEdmEntitySet(getSegments().get(0).segment);

    for (EntitySegment segment : getSegments().subList(1, getSegments().size())) {
      EdmNavigationProperty navProperty = entitySet.getType().findNavigationProperty(segment.segment);
      if (navProperty != null) {
        entitySet = getMetadata().getEdmEntitySet(navProperty.getToRole().getType());
      }
    }
    ODataClientResponse response = this.getClient().getEntity(request);
    if (response == null) {
      return null;
    } else {
      return response.getEntityInputStream();
    }
  }

  /**
   * Fetches the entity and wraps its body stream together with Content-Type and ETag, both looked
   * up case-insensitively. Returns null when the client gives no response.
   */
  public MediaStreamWrapper getMediaEntity() throws ODataProducerException {
    ODataClientRequest request = this.getRequest(new HashMap<String, String>());
    EdmEntitySet entitySet = getMetadata().getEdmEntitySet(getSegments().get(0).segment);

    for (EntitySegment segment : getSegments().subList(1, getSegments().size())) {
      EdmNavigationProperty navProperty = entitySet.getType().findNavigationProperty(segment.segment);
      if (navProperty != null) {
        entitySet = getMetadata().getEdmEntitySet(navProperty.getToRole().getType());
      }
    }
    ODataClientResponse response = this.getClient().getEntity(request);
    if (response == null) {
      return null;
    }
    else {
      return new MediaStreamWrapper(response.getEntityInputStream(), null, 
          HttpHeaders.getFirstIgnoreCase(response.getHeaders(), "Content-Type"), HttpHeaders.getFirstIgnoreCase(response.getHeaders(), "ETag"));
    }
  }
  
  /**
   * Same exact, case-sensitive "inline" test as the other wrappers. Requires an
   * ODataClientResponseImpl.
   */
  public Boolean isStream(ODataClientResponse response) {
    boolean isStream = false;
    HttpResponse httpResponse = ((ODataClientResponseImpl) response).getHttpResponse();
    Header header = httpResponse.getFirstHeader("Content-Disposition");
    if (header != null && header.getValue().equals("inline")) {
      isStream = true;
    }
    return isStream;
  }

  /**
   * Creates an OEntity from a response.
   *
   * @param response
   *          the response
   * @return the entity
   */
  private T getResult(ODataClientResponse response) {
    // A null response and a null reader both give null rather than an exception.
    if (response == null)
      return null;

    // The parser settings need the DataServiceVersion, which is read case-insensitively from the
    // response.
    ODataVersion version = InternalUtil.getDataServiceVersion(HttpHeaders.getFirstIgnoreCase(
        response.getHeaders(), "DataServiceVersion"));

    Reader reader = this.getClient().getFeedReader(response);
    if (reader == null)
      return null;

    T result = this.getResult(version, reader, this.getClient().getFormatType());
    // Closed only after parsing, because the reader reads from the response.
    response.close();
    return result;
  }

  /**
   * Walks the segments to find the set and type of the final target. A segment containing a dot
   * counts as a type cast and only changes the type used for the next navigation lookup. Any other
   * segment is a navigation property, and its target set comes from
   * EdmxUtils.findContainingEntitySet.
   */
  private T getResult(ODataVersion version, Reader reader, FormatType formatType) {
    EdmEntitySet entitySet = getMetadata().getEdmEntitySet(getSegments().get(0).segment);
    EdmEntityType actualType = entitySet.getType();
    for (EntitySegment segment : getSegments().subList(1, getSegments().size())) {
      if (segment.segment.contains(".")) {
        // type cast
        actualType = (EdmEntityType) getMetadata().findEdmEntityType(segment.segment);
      } else {
        EdmNavigationProperty navProperty = actualType.findNavigationProperty(segment.segment);
        entitySet = EdmxUtils.findContainingEntitySet(getMetadata(), navProperty.getToRole().getType());
        actualType = navProperty.getToRole().getType();
      }
    }
    // The key of the last segment goes into the parser settings.
    OEntityKey key = Enumerable.create(getSegments()).last().key;

    FormatParser<Feed> parser = FormatParserFactory.getParser(Feed.class, formatType,
        new Settings(version, getMetadata(), entitySet.getName(), key));

    Feed feed = parser.parse(reader);

    // Only the first entry of the parsed feed is used, because a single entity is parsed as a
    // feed.
    Entry entry = Enumerable.create(feed.getEntries()).firstOrNull();

    return InternalUtil.toEntity(entityType, entry.getEntity());
  }

  /**
   * Formats a request for the purposes of $batch.
   *
   * @param formatType
   *          format type
   * @param headers
   *          headers to include in the request
   * @return the request
   */
  public String formatRequest(FormatType formatType, Map<String, String> headers){ 
    // Copies the map before merging, so the caller's map is left untouched. Custom headers
    // override headers of the same name.
    if (!customHeaders.isEmpty()) {
      headers = new HashMap<String, String>(headers);
      headers.putAll(customHeaders);
    }
    ODataClientRequest request = this.getRequest(headers);
    return ConsumerBatchRequestHelper.formatSingleRequest(request, formatType);
  }

  /**
   * Adds custom headers to the request which was formatted for use with $batch.
   * Headers with the same name replace previously set custom headers.
   *
   * @param headers
   *          additional headers to set in the request
   * @param contentType
   *          set to the Content-Type header or null
   * @param accept
   *          set to the Accept header or null
   */
  public void setCustomHeaders(Map<String, String> headers, String contentType, String accept) {
    // customHeaders is a LinkedHashMap, so insertion order is kept. Content-Type and Accept are
    // put last, so they win over same-named entries in headers.
    this.customHeaders.putAll(headers);
    if (contentType != null)
      this.customHeaders.put("Content-Type", contentType);
    if (accept != null)
      this.customHeaders.put("Accept", accept);
  }

  /**
   * Creates an OEntity from a response part of a $batch result.
   *
   * @param version
   *          data service version
   * @param payload
   *          payload
   * @param formatType
   *          format type
   * @return the entity
   */
  public Object getResult(ODataVersion version, Object payload, FormatType formatType) {
    // The batch part payload must be a String, otherwise the cast throws ClassCastException.
    Reader reader = this.getClient().getFeedReader((String)payload);
    return this.getResult(version, reader, formatType);
  }

  /**
   * Creates the request to be executed.
   *
   * @param headers
   *          headers to be included in the request.
   * @return the request
   */
  private ODataClientRequest getRequest(Map<String, String> headers) {
    // Segments are joined with "/" and appended directly to the service root, so the root URI must
    // already end with "/".
    String path = Enumerable.create(getSegments()).join("/");
    ODataClientRequest request = ODataClientRequest.get(this.getServiceRootUri()  + path);
    if (select != null)
      request = request.queryParam("$select", select);
    if (expand != null)
      request = request.queryParam("$expand", expand);

    // Headers are added after the query options. putAll replaces any header of the same name
    // already on the request.
    request.getHeaders().putAll(headers);
    return request;
  }
  
  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }
}
