// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerQueryEntitiesRequest: queries an
// entity set (optionally cast to a derived type); one page at a time with its next link and inline
// count (executeQuery), or all pages (execute); also a $batch part.
package org.odata4j.consumer;

import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.core4j.Enumerable;
import org.core4j.Func1;
import org.odata4j.core.OBatchSupport;
import org.odata4j.core.ODataConstants;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntityCollection;
import org.odata4j.core.OEntityCollections;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.Entry;
import org.odata4j.format.Feed;
import org.odata4j.format.FormatParserFactory;
import org.odata4j.format.FormatType;
import org.odata4j.format.Settings;
import org.odata4j.internal.FeedCustomizationMapping;
import org.odata4j.internal.InternalUtil;

public class ConsumerQueryEntitiesRequest<T> extends AbstractConsumerQueryRequestBase<T> implements OBatchSupport {

  private final Class<T> entityType;
  private final FeedCustomizationMapping fcMapping;
  private final String entityCast;

  public ConsumerQueryEntitiesRequest(ODataClient client, Class<T> entityType, String serviceRootUri, EdmDataServices metadata,
      String entitySetName, FeedCustomizationMapping fcMapping) {
    super(client, serviceRootUri, metadata, entitySetName);
    this.entityType = entityType;
    this.fcMapping = fcMapping;
    this.entityCast = null;
  }

  /** entityCast: the fully qualified name of a derived type the set is cast to, or null. */
  public ConsumerQueryEntitiesRequest(ODataClient client, Class<T> entityType, String serviceRootUri, EdmDataServices metadata,
      String entitySetName, String entityCast) {
    super(client, serviceRootUri, metadata, entitySetName);
    this.entityType = entityType;
    this.fcMapping = null;
    this.entityCast = entityCast;
  }

  private ODataClientRequest buildQueryRequest() {
    return buildRequest(entityCast == null ? null : new Func1<String, String>() {
      @Override
      public String apply(String path) {
        return path + "/" + entityCast;
      }
    });
  }

  /** All entities, following the next links page by page. */
  @Override
  public Enumerable<T> execute() throws ODataProducerException {
    List<T> all = new ArrayList<T>();
    ODataClientRequest request = buildQueryRequest();
    while (request != null) {
      Feed feed = doRequest(request);
      for (Entry entry : feed.getEntries()) {
        all.add(InternalUtil.toEntity(entityType, entry.getEntity()));
      }
      request = feed.getNext() == null ? null : nextRequest(request, feed.getNext());
    }
    return Enumerable.create(all);
  }

  /** The first page, with the next link and the inline count the server sent. */
  public OEntityCollection<T> executeQuery() throws ODataProducerException {
    return toCollection(doRequest(buildQueryRequest()));
  }

  private OEntityCollection<T> toCollection(Feed feed) {
    List<T> entities = new ArrayList<T>();
    for (Entry entry : feed.getEntries()) {
      entities.add(InternalUtil.toEntity(entityType, entry.getEntity()));
    }
    Long count = feed.getCount();
    return OEntityCollections.create(Enumerable.create(entities), feed.getNext() == null ? null : URI.create(feed.getNext()),
        count == null ? null : Integer.valueOf(count.intValue()));
  }

  private ODataClientRequest nextRequest(ODataClientRequest request, String next) {
    int index = next.indexOf("$skiptoken=");
    if (index > -1) {
      String token = next.substring(index + "$skiptoken=".length());
      int end = token.indexOf('&');
      if (end > -1) {
        token = token.substring(0, end);
      }
      try {
        token = URLDecoder.decode(token, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
      request.getQueryParams().remove("$skip");
      return request.queryParam("$skiptoken", token);
    }
    return ODataClientRequest.get(next);
  }

  private Feed doRequest(ODataClientRequest request) throws ODataProducerException {
    ODataClientResponse response = getClient().getEntities(request);
    ODataVersion version = InternalUtil.getDataServiceVersion(response.getHeaders().getFirst(ODataConstants.Headers.DATA_SERVICE_VERSION));
    Feed feed = parse(version, getClient().getFeedReader(response), getClient().getFormatType());
    response.close();
    return feed;
  }

  private Feed parse(ODataVersion version, Reader reader, FormatType formatType) {
    return FormatParserFactory.getParser(Feed.class, formatType,
        new Settings(version, getMetadata(), getEntitySet().getName(), null, fcMapping)).parse(reader);
  }

  @Override
  public String formatRequest(FormatType formatType, Map<String, String> headers) {
    return ConsumerRequests.format(buildQueryRequest(), headers, formatType);
  }

  @Override
  public Object getResult(ODataVersion version, Object payload, FormatType formatType) {
    return toCollection(parse(version, new StringReader(payload.toString()), formatType));
  }
}
