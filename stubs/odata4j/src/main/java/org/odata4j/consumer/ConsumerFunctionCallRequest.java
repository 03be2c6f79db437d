// Stand-in for the odata4j fork's org.odata4j.consumer.ConsumerFunctionCallRequest: calls a function
// import with GET (parameters as query options) or POST (parameters in the body); the result is read
// by the function's return type as a collection page (executeQuery), as objects (execute) or as a
// stream; also a $batch part.
package org.odata4j.consumer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.core4j.Enumerable;
import org.joda.time.LocalDateTime;
import org.odata4j.core.Guid;
import org.odata4j.core.OBatchSupport;
import org.odata4j.core.OCollection;
import org.odata4j.core.OComplexObject;
import org.odata4j.core.ODataConstants;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntityCollection;
import org.odata4j.core.OEntityCollections;
import org.odata4j.core.OEnumObject;
import org.odata4j.core.OFunctionParameter;
import org.odata4j.core.OFunctionParameters;
import org.odata4j.core.OFunctionRequest;
import org.odata4j.core.OObject;
import org.odata4j.core.OSimpleObject;
import org.odata4j.core.OSimpleObjects;
import org.odata4j.core.UnsignedByte;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmType;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.expression.Expression;
import org.odata4j.format.Entry;
import org.odata4j.format.Feed;
import org.odata4j.format.FormatParserFactory;
import org.odata4j.format.FormatType;
import org.odata4j.format.Parameters;
import org.odata4j.format.Settings;
import org.odata4j.internal.InternalUtil;

public class ConsumerFunctionCallRequest<T extends OObject> extends AbstractConsumerQueryRequestBase<T>
    implements OFunctionRequest<T>, OBatchSupport {

  private final List<OFunctionParameter> params = new LinkedList<OFunctionParameter>();
  private final EdmFunctionImport function;
  private final String httpMethod;

  public ConsumerFunctionCallRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata, String lastSegment) {
    this(client, serviceRootUri, metadata, lastSegment, null);
  }

  /** httpMethod: "GET" or "POST"; null takes the function's own HttpMethod (GET when it has none). */
  public ConsumerFunctionCallRequest(ODataClient client, String serviceRootUri, EdmDataServices metadata, String lastSegment,
      String httpMethod) {
    super(client, serviceRootUri, metadata, lastSegment);
    this.function = metadata.findEdmFunctionImport(lastSegment);
    if (function == null) {
      throw new IllegalArgumentException("Function Import " + lastSegment + " not defined");
    }
    String method = httpMethod != null ? httpMethod : function.getHttpMethod();
    this.httpMethod = method == null ? "GET" : method.toUpperCase();
  }

  /** The request of the call, with the method given at construction. */
  protected ODataClientRequest buildFunctionRequest() {
    return buildFunctionRequest(httpMethod);
  }

  private ODataClientRequest buildFunctionRequest(String method) {
    if ("POST".equals(method)) {
      ODataClientRequest request = buildRequest(null);
      return new ODataClientRequest("POST", request.getUrl(), request.getHeaders(), request.getQueryParams(),
          new Parameters(params));
    }
    for (OFunctionParameter param : params) {
      customs.put(param.getName(), toUriString(param));
    }
    return buildRequest(null).method(method);
  }

  private static String toUriString(OFunctionParameter param) {
    OObject value = param.getValue();
    if (value instanceof OSimpleObject) {
      OSimpleObject<?> simple = (OSimpleObject<?>) value;
      return Expression.asFilterString(Expression.literal(simple.getType(), simple.getValue()));
    }
    if (value instanceof OEnumObject) {
      return String.valueOf(((OEnumObject) value).getValue());
    }
    throw new UnsupportedOperationException("parameter " + param.getName() + " of type "
        + value.getType().getFullyQualifiedTypeName() + " can only be sent with POST");
  }

  @Override
  public Enumerable<T> execute() throws ODataProducerException {
    return executeQuery().getEntities();
  }

  /** The result of the call; a single result is a collection of one, no result an empty one. */
  public OEntityCollection<T> executeQuery() throws ODataProducerException {
    ODataClientResponse response = getClient().callFunction(buildFunctionRequest());
    try {
      ODataVersion version = InternalUtil.getDataServiceVersion(response.getHeaders().getFirst(ODataConstants.Headers.DATA_SERVICE_VERSION));
      Reader reader = getClient().getFeedReader(response);
      if (reader == null || function.getReturnType() == null) {
        return OEntityCollections.create(Enumerable.<T>create(new ArrayList<T>()), null, null);
      }
      return toCollection(parse(version, reader, getClient().getFormatType()));
    } finally {
      response.close();
    }
  }

  @SuppressWarnings("unchecked")
  private OEntityCollection<T> toCollection(Object result) {
    if (result instanceof OEntityCollection) {
      return (OEntityCollection<T>) result;
    }
    List<T> items = new ArrayList<T>();
    if (result instanceof OCollection) {
      for (OObject item : (OCollection<OObject>) result) {
        items.add((T) item);
      }
    } else if (result != null) {
      items.add((T) result);
    }
    return OEntityCollections.create(Enumerable.create(items), null, null);
  }

  /** Reads the body by the return type: entities as a feed, other collections, a single object. */
  private Object parse(ODataVersion version, Reader reader, FormatType formatType) {
    EdmType returnType = function.getReturnType();
    String setName = function.getEntitySet() == null ? null : function.getEntitySet().getName();
    if (returnType instanceof EdmCollectionType && ((EdmCollectionType) returnType).getItemType() instanceof EdmEntityType) {
      Feed feed = FormatParserFactory.getParser(Feed.class, formatType,
          new Settings(version, getMetadata(), setName, null, null)).parse(reader);
      List<T> entities = new ArrayList<T>();
      for (Entry entry : feed.getEntries()) {
        @SuppressWarnings("unchecked")
        T entity = (T) entry.getEntity();
        entities.add(entity);
      }
      Long count = feed.getCount();
      return OEntityCollections.create(Enumerable.create(entities), feed.getNext() == null ? null : URI.create(feed.getNext()),
          count == null ? null : Integer.valueOf(count.intValue()));
    }
    if (returnType instanceof EdmCollectionType) {
      return FormatParserFactory.getParser(OCollection.class, formatType,
          new Settings(version, getMetadata(), setName, null, null, true, returnType)).parse(reader);
    }
    if (returnType instanceof EdmEntityType) {
      return FormatParserFactory.getParser(Entry.class, formatType,
          new Settings(version, getMetadata(), setName, null, null, true, returnType)).parse(reader).getEntity();
    }
    if (returnType instanceof EdmComplexType) {
      return FormatParserFactory.getParser(OComplexObject.class, formatType,
          new Settings(version, getMetadata(), null, null, null, true, returnType)).parse(reader);
    }
    if (returnType instanceof EdmEnumType) {
      // a single enum result is its ordinal, as an Int32
      return FormatParserFactory.getParser(OSimpleObject.class, formatType,
          new Settings(version, getMetadata(), null, null, null, true, EdmSimpleType.INT32)).parse(reader);
    }
    return FormatParserFactory.getParser(OSimpleObject.class, formatType,
        new Settings(version, getMetadata(), null, null, null, true, returnType)).parse(reader);
  }

  /** The body of a batch part that holds a stream result. */
  public InputStream getStream(ODataVersion version, String payload, FormatType formatType) {
    return new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String formatRequest(FormatType formatType, Map<String, String> headers) {
    return formatRequest(formatType, headers, httpMethod);
  }

  /** The call as a batch part, sent with the given method. */
  public String formatRequest(FormatType formatType, Map<String, String> headers, String method) {
    return ConsumerRequests.format(buildFunctionRequest(method), headers, formatType);
  }

  @Override
  public Object getResult(ODataVersion version, Object payload, FormatType formatType) {
    if (payload == null || payload.toString().trim().isEmpty() || function.getReturnType() == null) {
      return null;
    }
    return parse(version, new StringReader(payload.toString()), formatType);
  }

  @Override
  public ConsumerFunctionCallRequest<T> parameter(String name, OObject value) {
    params.add(OFunctionParameters.create(name, value));
    return this;
  }

  private OFunctionRequest<T> simple(String name, EdmSimpleType<?> type, Object value) {
    return parameter(name, OSimpleObjects.create(type, value));
  }

  @Override
  public OFunctionRequest<T> pBoolean(String name, boolean value) {
    return simple(name, EdmSimpleType.BOOLEAN, value);
  }

  @Override
  public OFunctionRequest<T> pByte(String name, UnsignedByte value) {
    return simple(name, EdmSimpleType.BYTE, value);
  }

  @Override
  public OFunctionRequest<T> pSByte(String name, byte value) {
    return simple(name, EdmSimpleType.SBYTE, value);
  }

  @Override
  public OFunctionRequest<T> pDateTime(String name, Calendar value) {
    return simple(name, EdmSimpleType.DATETIME, value);
  }

  @Override
  public OFunctionRequest<T> pDateTime(String name, Date value) {
    return simple(name, EdmSimpleType.DATETIME, value);
  }

  @Override
  public OFunctionRequest<T> pDateTime(String name, LocalDateTime value) {
    return simple(name, EdmSimpleType.DATETIME, value);
  }

  @Override
  public OFunctionRequest<T> pDecimal(String name, BigDecimal value) {
    return simple(name, EdmSimpleType.DECIMAL, value);
  }

  @Override
  public OFunctionRequest<T> pDouble(String name, double value) {
    return simple(name, EdmSimpleType.DOUBLE, value);
  }

  @Override
  public OFunctionRequest<T> pGuid(String name, Guid value) {
    return simple(name, EdmSimpleType.GUID, value);
  }

  @Override
  public OFunctionRequest<T> pInt16(String name, short value) {
    return simple(name, EdmSimpleType.INT16, value);
  }

  @Override
  public OFunctionRequest<T> pInt32(String name, int value) {
    return simple(name, EdmSimpleType.INT32, value);
  }

  @Override
  public OFunctionRequest<T> pInt64(String name, long value) {
    return simple(name, EdmSimpleType.INT64, value);
  }

  @Override
  public OFunctionRequest<T> pSingle(String name, float value) {
    return simple(name, EdmSimpleType.SINGLE, value);
  }

  @Override
  public OFunctionRequest<T> pTime(String name, Calendar value) {
    return simple(name, EdmSimpleType.TIME, value);
  }

  @Override
  public OFunctionRequest<T> pTime(String name, Date value) {
    return simple(name, EdmSimpleType.TIME, value);
  }

  @Override
  public OFunctionRequest<T> pTime(String name, LocalDateTime value) {
    return simple(name, EdmSimpleType.TIME, value);
  }

  @Override
  public OFunctionRequest<T> pString(String name, String value) {
    return simple(name, EdmSimpleType.STRING, value);
  }
}
