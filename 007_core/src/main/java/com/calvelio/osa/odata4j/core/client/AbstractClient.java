/*
 * Sends OData requests through one Apache HttpClient and turns the replies into odata4j responses
 * or exceptions. Single requests go through doRequest and batches through batchRequest, and both
 * follow the same path: build the URI, apply the required behaviors, pick the HTTP method, merge
 * headers, attach a body, execute, then check the status or turn the error body into an exception
 * from the subclass's createException. Per-call state lives in ThreadLocals, so one instance can
 * serve many threads: message id, payload length, slug flag, custom headers and format type. The
 * gzip request interceptor reads the payload length and slug flag that the same thread set earlier
 * in the call. Optional request and response logging goes through a class loaded by reflection.
 * setFormatType must be called on the calling thread before any payload is serialized or any batch
 * reply is parsed.
 */
package com.calvelio.osa.odata4j.core.client;

import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.HttpHeaders;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.client.ApacheHttpClient;
import com.calvelio.osa.odata.commons.core.client.GzipCompressingEntityWrapper;
import com.calvelio.osa.odata.commons.core.client.request.BatchableRequest;
import com.calvelio.osa.odata.commons.core.client.request.ChangeSetRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;
import com.calvelio.osa.odata4j.core.client.request.BatchSupport;
import com.calvelio.osa.odata4j.core.client.request.ChangeSetRequestImpl;
import com.calvelio.osa.odata4j.core.client.request.FunctionRequestWrapper;
import com.calvelio.osa.odata4j.core.client.response.ODataClientResponseImpl;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;
import com.calvelio.osa.odata4j.core.config.OSAEdmGenerator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.odata4j.consumer.AbstractODataClient;
import org.odata4j.consumer.ConsumerChangeSetResponseImpl;
import org.odata4j.consumer.ConsumerFunctionCallRequest;
import org.odata4j.consumer.ODataClientBatchResponse;
import org.odata4j.consumer.ODataClientBatchResponseImpl;
import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.consumer.ODataClientResponse;
import org.odata4j.consumer.behaviors.OClientBehavior;
import org.odata4j.consumer.behaviors.OClientBehaviors;
import org.odata4j.core.OBatchSupport;
import org.odata4j.core.ODataClientChangeSetResponse;
import org.odata4j.core.ODataConstants;
import org.odata4j.core.ODataHttpMethod;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OError;
import org.odata4j.core.OErrors;
import org.odata4j.core.Throwables;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.BadRequestException;
import org.odata4j.format.Entry;
import org.odata4j.format.FormatParserFactory;
import org.odata4j.format.FormatType;
import org.odata4j.format.FormatWriter;
import org.odata4j.format.FormatWriterFactory;
import org.odata4j.format.Parameters;
import org.odata4j.format.Settings;
import org.odata4j.format.SingleLink;
import org.odata4j.internal.BOMWorkaroundReader;
import org.odata4j.internal.InternalUtil;
import org.odata4j.producer.resources.HeaderMap;
import org.odata4j.producer.resources.UnitPart;
import org.odata4j.stax2.XMLEventReader2;
import org.odata4j.stax2.util.StaxUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An HTTP client for performing ODATA operations.</p>
 *
 */
public abstract class AbstractClient extends AbstractODataClient implements ApacheHttpClient {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractClient.class);
  /**
   * Class name loaded through the context class loader in getLogEnabled; when it can't be loaded
   * or constructed, logging stays off for this instance.
   */
  private static final String CLIENT_LOGGER = "com.calvelio.osa.commons.interceptors.client.OsaLoggingInterceptor";
  /**
   * Method names that executeLogMethod looks up by reflection on the loaded logging class.
   */
  private static final String LOG_RESPONSE = "logResponse";
  private static final String LOG_REQUEST = "logRequest";
  /**
   * Lowercase prefix matched against lowercased header lines in parseOnePart; its length is where
   * the Content-Type value starts.
   */
  private static final String CONTENT_TYPE = "content-type:";
  /**
   * parse only takes a boundary from the content type when that type contains this text.
   */
  private static final String MULTIPART_BASE = "multipart";
  /**
   * Every request passes through these behaviors in applyRequiredBehaviors before
   * getRequestByMethod runs, because the method switch there has no MERGE case.
   */
  private final List<OClientBehavior> requiredBehaviors = Arrays.asList(OClientBehaviors.methodTunneling("MERGE"));
  private final OData4jConfiguration odataConfiguration;
  /**
   * Built once in the constructor, shared by all threads, and closed only in closeClient.
   */
  private final CloseableHttpClient httpClient;
  private Class<?> osaLoggingInterceptorClazz;
  private Object osaLoggingInterceptor;
  /**
   * Gates every executeLogMethod call, so the reflective calls only run when getLogEnabled also
   * created osaLoggingInterceptor.
   */
  private boolean logEnabled;
  protected final DomainConfiguration domainConfiguration;
  /**
   * Read both when entities are built and by the interceptor at send time.
   */
  private boolean isCompress;
  /**
   * Passed to the converter when an error's complex object becomes a fault; setValidateResponse
   * changes it for all threads, since it is not thread-local.
   */
  private boolean validateResponse;
  /**
   * Compared by the interceptor with payloadLength, which holds a character count or a
   * Content-Length value. With a threshold of 1000, a 1200-character body gets the gzip header.
   */
  private Integer threshold;
  /**
   * Shared by all instances, so message ids run 1, 2, 3 across every client in the JVM.
   */
  private static final AtomicInteger ID = new AtomicInteger();
  private ThreadLocal<String> messageId = new ThreadLocal<>();
  /**
   * Holds -1 for a stream of unknown length, the character length of a serialized body, or null
   * after doRequest clears it; null or below threshold means no gzip header.
   */
  private ThreadLocal<Integer> payloadLength = new ThreadLocal<>();
  /**
   * True when the request carries a Slug header; the interceptor then sets gzip encoding whatever
   * the length.
   */
  private ThreadLocal<Boolean> isSlug = new ThreadLocal<>();
  /**
   * Headers from setHeaders, merged into every request sent on this thread until they are
   * replaced.
   */
  private ThreadLocal<Map<String, String>> customHeaders = new ThreadLocal<>();
  /**
   * Read through getFormatType for serializing payloads and parsing batch parts; it is separate
   * from the format given to the constructor.
   */
  private ThreadLocal<FormatType> formatType = new ThreadLocal<>();

  protected AbstractClient(ODataFormat format, OData4jConfiguration odataConfiguration) {
    super(FormatType.parse(format.getType()));
    this.odataConfiguration = odataConfiguration;
    this.domainConfiguration = odataConfiguration.getDomainConfiguration();

    // define gzip usage
    this.isCompress = getCompress(this.domainConfiguration);
    this.threshold = getCompressThreshold(this.domainConfiguration);
    // The property defaults to false when it is absent.
    this.validateResponse = this.domainConfiguration.getConfigurationPropertyAsBoolean("validation.response.enabled", false);

    // Interceptors must be added to the builder before build(), because the built client has no
    // way to add them later.
    HttpClientBuilder hcBuilder = getHttpClientBuilder(this.domainConfiguration);
    // add interceptor to set gzip compress header
    setContentEncoding(hcBuilder);
    // define accept header
    setAcceptHeader(hcBuilder);
    // build httpClient
    this.httpClient = hcBuilder.build();
    // getLogEnabled reads logging properties through domainConfiguration, so it has to run after
    // that field is assigned.
    this.logEnabled = getLogEnabled();
  }

  /**
   * Delegates to the subclass's generator; error parsing needs this metadata in its Settings.
   */
  public EdmDataServices getMetadata() {
    return getEdmGenerator().getMetadata();
  }

  /**
   * Decodes the stored payload bytes as UTF-8 through odata4j's BOMWorkaroundReader; it returns
   * null rather than an empty reader when there is no payload.
   */
  @Override
  public Reader getFeedReader(ODataClientResponse response) {
    // possibly null if no payload was returned
    byte[] payload = ((ODataClientResponseImpl) response).getPayload();
    if (payload == null) {
      return null;
    }
    try {
      return new BufferedReader(new BOMWorkaroundReader(new InputStreamReader(new ByteArrayInputStream(payload), StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Only a 200 is accepted; any other status goes through handleUnexpectedResponse and throws. The
   * text ends every line with CRLF, and it is null when there is no payload.
   */
  public String requestBody(final FormatType formatType, ODataClientRequest request) {
    ODataClientResponse response = doRequest(formatType, request, Response.Status.OK);
    return payloadToString(((ODataClientResponseImpl) response).getPayload());
  }

  protected ODataClientResponse doRequest(final FormatType reqType, ODataClientRequest request,
      Response.StatusType... expectedResponseStatus) {
    // A fresh id per call, kept on this thread, ties the request and response log entries
    // together.
    setMessageId(nextId());
    LOG.trace("doRequest: Prepare Request message {}", getMessageId());
    long start = System.currentTimeMillis();

    // Built from the URL and query parameters; the subclass's fillURI sees it before any header
    // work starts.
    final URI uri = buildURI(request, false);
    request = applyRequiredBehaviors(request);
    // An unknown method throws OsaRuntimeException here, before anything is sent.
    HttpMessage httpMessage = getRequestByMethod(request.getMethod(), uri);
    boolean isGetRequest = httpMessage instanceof HttpGet;

    // Headers are merged first so that getContentTypeForNonGetRequest sees a Content-Type coming
    // from custom headers as well.
    handleRequestHeaders(reqType, request, httpMessage, false);
    // Must be set before execute, because the interceptor unboxes this value while sending.
    isSlug.set(getSlug(request));
    // Clears the previous call's length on this thread, so a bodiless request can't inherit a size
    // that triggers the gzip header; each body branch sets it again.
    payloadLength.remove();

    try {
      // Holds the caller's Content-Type, or null for GET or when it is missing; in the missing
      // case a default header has already been put on the message.
      String contentType = getContentTypeForNonGetRequest(reqType, request, httpMessage, isGetRequest);
      // A body is attached only when there is a payload and the method can carry an entity (POST,
      // PUT or PATCH); for other methods the payload is ignored.
      boolean isValidRequest = request.getPayload() != null && httpMessage instanceof HttpEntityEnclosingRequest;

      // Prepare streaming
      if (Boolean.TRUE.equals(isSlug.get())) {
        handleMediaHttpEntity(request, uri, httpMessage, isGetRequest, contentType, isValidRequest);
      } else { // Regular request
        handleHttpEntity(request, uri, httpMessage, isGetRequest, contentType, isValidRequest);
      }
    } catch (final UnsupportedEncodingException e) {
      Throwables.propagate(e);
    }
    LOG.trace("doRequest: Prepare Request message {} done ({} ms)", getMessageId(), System.currentTimeMillis() - start);
    CloseableHttpResponse httpResponse = null;

    // send request
    try {
      // execute also hands the response headers to fillFromHeaders, even when the status turns out
      // to be an error.
      httpResponse = execute(httpMessage);

      // Raw response
      Response.StatusType status = getStatusType(httpResponse);
      // Null when the status matches none of the expected ones: expecting OK and receiving 204
      // gives null, which leads to the throwing branch below.
      final ODataClientResponseImpl osaODataClientResponse = buildODataClientResponse(httpResponse, uri.toString(), status,
          expectedResponseStatus);
      LOG.trace("doRequest: Process Response {} done ({} ms)", getMessageId(), System.currentTimeMillis() - start);

      if (osaODataClientResponse == null) {
        // handleUnexpectedResponse always ends in a throw, so the return below is reached only
        // with a non-null response.
        handleUnexpectedResponse(httpResponse, uri.toString(), status);
      }
      return osaODataClientResponse;
    } catch (final Exception e) {
      // The response is closed on any failure, including the exception thrown for an unexpected
      // status; on success it stays open inside the returned object.
      closeHttpResponse(httpResponse);
      throw Throwables.propagate(e);
    }
  }

  /**
   * The payload must be an InputStream, or the cast throws. A Content-Length header such as "2048"
   * gives a fixed-length, non-chunked entity with payloadLength 2048; without it the length is -1
   * and the body is chunked. A non-numeric value makes parseInt throw.
   */
  private void handleMediaHttpEntity(ODataClientRequest request, URI uri, HttpMessage httpMessage, boolean isGetRequest, String contentType, boolean isValidRequest) throws UnsupportedEncodingException {
    HttpEntity entity = null;
    AbstractHttpEntity entityToLog = null;
    String currentContentType = contentType;

    if (isValidRequest) {
      HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) httpMessage;

      InputStream entityStream = (InputStream) request.getPayload();
      int contentLength = -1;
      boolean isChunked = true;

      if (!isGetRequest) {
        // Set content length if available
        String contentLengthHeader = HttpHeaders.getFirstIgnoreCase(request.getHeaders(), "Content-Length");
        if (contentLengthHeader != null && !contentLengthHeader.isEmpty()) {
          contentLength = Integer.parseInt(contentLengthHeader);
          isChunked = false;
        }

        payloadLength.set(contentLength);
        entity = new InputStreamEntity(entityStream, contentLength);
        ((InputStreamEntity) entity).setChunked(isChunked);
        // The entity type comes only from the caller's Content-Type header, which may be null.
        currentContentType = HttpHeaders.getFirstIgnoreCase(request.getHeaders(), "Content-Type");
        ((InputStreamEntity) entity).setContentType(currentContentType);
      }

      // Because isSlug is true on this path, the interceptor adds the gzip header whenever
      // compression is on, whatever the length.
      if(isCompress) {
        entity = new GzipCompressingEntity(entity);
      }

      entityRequest.setEntity(entity);
    }

    // The log gets an empty body, so the stream is never read for logging and stays intact for
    // sending.
    if(logEnabled) {
      entityToLog = new StringEntity("");
      entityToLog.setContentType(currentContentType);
      executeLogMethod(LOG_REQUEST, getMessageId(), entityToString(entityToLog), request.getHeaders(),
          contentType, uri.toString(), request.getMethod());
    }
  }

  /**
   * Serializes the payload with a writer chosen by payload class and the thread's format type.
   * getFormatType() must be non-null here because it is turned into a string.
   */
  private void handleHttpEntity(ODataClientRequest request, URI uri, HttpMessage httpMessage, boolean isGetRequest, String contentType, boolean isValidRequest) {
    startWatch("Client request marshalling");

    HttpEntity entity = null;
    AbstractHttpEntity entityToLog = null;
    String currentContentType = contentType;

    String entityString = "";
    if (isValidRequest) {
      HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) httpMessage;
      // Throws IllegalArgumentException for payload types the writer factory isn't asked to
      // handle.
      Class<?> payloadClass = getPayloadClass(request);

      StringWriter sw = new StringWriter();
      FormatWriter<Object> fw = FormatWriterFactory.getFormatWriter((Class<Object>) payloadClass, null, getFormatType().toString(), null);
      fw.write(null, null, sw, request.getPayload());
      // Pairs with startWatch above; both are no-op hooks unless a subclass overrides them.
      stopWatch();

      entityString = sw.toString();
      // This is the character count, not the UTF-8 byte count, and it is what the interceptor
      // compares with the threshold.
      payloadLength.set(entityString.length());

      if(!isGetRequest) { // Check body and header
        // A Content-Type given by the caller wins; the writer's own content type is the fallback
        // when the header is blank.
        currentContentType = HttpHeaders.getFirstIgnoreCase(request.getHeaders(), "Content-Type");
        if (StringUtils.isBlank(currentContentType)) {
          currentContentType = fw.getContentType();
        }
      }

      entity = new StringEntity(entityString, StandardCharsets.UTF_8.displayName());
      ((AbstractHttpEntity)entity).setContentType(currentContentType);

      // Set compression
      if (isCompress) {
        // The wrapper gets the same threshold that the interceptor uses to decide on the
        // Content-Encoding header.
        entity = new GzipCompressingEntityWrapper(entity, threshold);
      }

      entityRequest.setEntity(entity);
    }

    if(logEnabled) {
      // A separate entity is built for logging, because the one sent may be gzip-wrapped and is
      // read during sending.
      entityToLog = new StringEntity(entityString, StandardCharsets.UTF_8.displayName());
      entityToLog.setContentType(currentContentType);
      executeLogMethod(LOG_REQUEST, getMessageId(), entityToString(entityToLog), request.getHeaders(), contentType,
          uri.toString(), request.getMethod());
    }
  }

  /**
   * Checks the types in a fixed order; a null payload never gets here, because isValidRequest
   * requires one.
   */
  private Class<?> getPayloadClass(ODataClientRequest request) {
    final Class<?> payloadClass;
    if (request.getPayload() instanceof Entry) {
      payloadClass = Entry.class;
    } else if (request.getPayload() instanceof SingleLink) {
      payloadClass = SingleLink.class;
    } else if (request.getPayload() instanceof Parameters) {
      payloadClass = Parameters.class;
    } else if (request.getPayload() instanceof InputStream) {
      payloadClass = InputStream.class;
    } else {
      throw new IllegalArgumentException("Unsupported payload: " + request.getPayload());
    }
    return payloadClass;
  }

  /**
   * Returns the caller's Content-Type, possibly null. When it is blank, a header derived from
   * reqType is set on the message, but the return value stays null.
   */
  private String getContentTypeForNonGetRequest(final FormatType reqType, ODataClientRequest request, HttpMessage httpRequest,
      boolean isGetRequest) {
    String contentType = null;
    if (!isGetRequest) {
      // if custom header isn't set, set it based on format type
      contentType = HttpHeaders.getFirstIgnoreCase(request.getHeaders(), "Content-Type");
      if (StringUtils.isBlank(contentType)) {
        httpRequest.setHeader("Content-Type", getContentType(reqType));
      }
    }
    return contentType;
  }

  /**
   * Uses containsKey on the header map directly rather than the ignore-case helper, so matching
   * follows the map's own key comparison.
   */
  private boolean getSlug(ODataClientRequest request) {
      boolean result = false;
      if (request.getHeaders().containsKey("Slug")) {
          result = true;
      }
      return result;
  }

  /**
   * Behaviors run in list order, each one getting the request returned by the one before.
   */
  private ODataClientRequest applyRequiredBehaviors(ODataClientRequest request) {
      for (OClientBehavior behavior : requiredBehaviors) {
          request = behavior.transform(request);
      }
      return request;
  }

  /**
   * Batch URLs first pass through InternalUtil.handleDefaultPort. Each query parameter key is
   * appended with its value, and the finished URI goes to fillURI before it is returned.
   */
  private URI buildURI(ODataClientRequest request, boolean isBatch) {
      UriBuilder uriBuilder = null;
      if (isBatch) {
          uriBuilder = UriBuilder.fromPath(InternalUtil.handleDefaultPort(request.getUrl()));
      } else {
          uriBuilder = UriBuilder.fromPath(request.getUrl());
      }

      for (String key : request.getQueryParams().keySet()) {
          uriBuilder = uriBuilder.queryParam(key, request.getQueryParams().get(key));
      }
      URI uri = uriBuilder.build();
      fillURI(uri);
      return uri;
  }

  /**
   * Order matters: Accept first, then custom headers copied into the request map, then custom
   * headers onto the message, then every request header merged in.
   */
  private void handleRequestHeaders(final FormatType reqType, ODataClientRequest request, HttpMessage httpRequest,
      boolean isBatch) {
    // Set Accept header based on format and URL
    setAcceptHeader(reqType, request, httpRequest, isBatch);

    if (customHeaders.get() != null) {
      String requestContentType = HttpHeaders.getFirstIgnoreCase(request.getHeaders(), "Content-Type");
      // The value "Empty" removes Content-Type from both maps. For a non-GET,
      // getContentTypeForNonGetRequest then finds it blank and sets the default for reqType. This
      // check runs only when custom headers are set.
      if (requestContentType != null && requestContentType.equals("Empty")) {
        HttpHeaders.removeAllIgnoreCase(customHeaders.get(), "Content-Type");
        HttpHeaders.removeAllIgnoreCase(request.getHeaders(), "Content-Type");
      }
      String requestContentLength = HttpHeaders.getFirstIgnoreCase(request.getHeaders(), "Content-Length");
      // The same "Empty" value drops Content-Length, which in turn makes a Slug upload chunked.
      if (requestContentLength != null && requestContentLength.equals("Empty")) {
        HttpHeaders.removeAllIgnoreCase(customHeaders.get(), "Content-Length");
        HttpHeaders.removeAllIgnoreCase(request.getHeaders(), "Content-Length");
      }
      // This changes the caller's request header map, and custom values replace request values
      // under the same key.
      request.getHeaders().putAll(customHeaders.get());
    }
    // Custom headers reach the message first; the loop below then finds them present and skips
    // them, since each value is already contained in the existing one.
    fillHeaders(httpRequest, customHeaders);
    // add everything from the context to the outbound request
    for (final String header : request.getHeaders().keySet()) {
      // If a header is already on the message, the new value is appended after a comma, but only
      // when it isn't already a substring. Accept "application/json" plus "application/xml"
      // becomes "application/json,application/xml", while "json" is not appended at all.
      if (httpRequest.containsHeader(header) && httpRequest.getFirstHeader(header) != null
          && request.getHeaders().get(header) != null) {
        if (!httpRequest.getFirstHeader(header).getValue().contains(request.getHeaders().get(header))) {
          final String updateHeader = httpRequest.getFirstHeader(header).getValue() + "," + request.getHeaders().get(header);
          httpRequest.setHeader(header, updateHeader);
        }
      } else {
        httpRequest.addHeader(header, request.getHeaders().get(header));
      }
    }

      // if the user didn't set these headers, set them for them
      if (!HttpHeaders.containsKeyIgnoreCase(request.getHeaders(), "User-Agent"))
        httpRequest.addHeader("User-Agent", "odata4j.org");
      if (!HttpHeaders.containsKeyIgnoreCase(request.getHeaders(), "Accept-Charset"))
        httpRequest.addHeader("Accept-Charset", StandardCharsets.UTF_8.name());

  }

  /**
   * $value and $count URLs accept anything, except inside a batch; otherwise the format's media
   * types are joined with ", ", so two types give "a, b". An empty type list adds no header.
   */
  private void setAcceptHeader(final FormatType reqType, ODataClientRequest request, HttpMessage httpRequest, boolean isBatch) {
    final StringBuilder acceptHeader = new StringBuilder();
    if ((request.getUrl().contains("/$value") || request.getUrl().contains("/$count")) && !isBatch) {
      acceptHeader.append("*/*");
    } else {
      for (int i = 0; i < reqType.getAcceptableMediaTypes().length; i++) {
        acceptHeader.append(reqType.getAcceptableMediaTypes()[i]);
        if (i < reqType.getAcceptableMediaTypes().length - 1) {
          acceptHeader.append(", ");
        }
      }
    }
    if (acceptHeader.length() > 0) {
      httpRequest.addHeader("Accept", acceptHeader.toString());
    }
  }

  /**
   * Builds a response only when the status code matches one of the expected codes, comparing codes
   * rather than objects; it returns null when nothing matches.
   */
  private ODataClientResponseImpl buildODataClientResponse(final HttpResponse httpResponse, final String address, Response.StatusType status,
      Response.StatusType... expectedResponseStatus) {
    ODataClientResponseImpl osaODataClientResponse = null;
    for (Response.StatusType expStatus : expectedResponseStatus) {
      if (expStatus.getStatusCode() == status.getStatusCode()) {
        osaODataClientResponse = new ODataClientResponseImpl(httpResponse);
        if (logEnabled) {
          String contentTypeHeader = getFirstHeaderValueIgnoreCase(httpResponse, "Content-Type");
          executeLogMethod(LOG_RESPONSE, getMessageId(), payloadToString(osaODataClientResponse.getPayload()),
              headersToMap(httpResponse.getAllHeaders()), contentTypeHeader, address,
              httpResponse.getStatusLine().getStatusCode());
        }
      }
    }
    return osaODataClientResponse;
  }

  /**
   * Returns the first header with this name, in any case, whose trimmed value is non-blank; blank
   * values are skipped.
   */
  private String getFirstHeaderValueIgnoreCase(HttpMessage httpMessage, String hName) {
      for (Header h : httpMessage.getAllHeaders()) {
        if (h.getName().equalsIgnoreCase(hName)) {
          String value = StringUtils.trimToNull(h.getValue());
          if (value != null) {
            return value;
          }
        }
      }
      return null;
  }

  /**
   * The body is read once and reused, because a streamed entity's content can be read only once.
   * The method always ends by throwing the exception that createException builds.
   */
  private void handleUnexpectedResponse(final HttpResponse httpResponse, final String address, Response.StatusType status) {
    boolean entityProcessed = false;
    String textEntity = null;
    if (logEnabled) {
      entityProcessed = true;
      textEntity = entityToString(httpResponse.getEntity());
      String contentTypeHeader = getFirstHeaderValueIgnoreCase(httpResponse, "Content-Type");
      executeLogMethod(LOG_RESPONSE, getMessageId(), textEntity, headersToMap(httpResponse.getAllHeaders()),
          contentTypeHeader, address, httpResponse.getStatusLine().getStatusCode());
    }

    RuntimeException exception;
    if(!entityProcessed) {
      textEntity = entityToString(httpResponse.getEntity());
    }

    // ATOM is used when the response has no content type, and it is also the format recorded if
    // parsing fails.
    FormatType formatType = FormatType.ATOM;
    try {
      OError error = null;

      // With a content type, the body is parsed as an OError in the matching format, using the
      // metadata from getMetadata.
      if(httpResponse.getEntity() != null && httpResponse.getEntity().getContentType() != null) {
        formatType = getFormatType(httpResponse.getEntity().getContentType().getValue());
        error = (OError) FormatParserFactory.getParser(OError.class,
            formatType, new Settings(ODataConstants.DATA_SERVICE_VERSION, getMetadata(), null, null)).parse(new StringReader(textEntity));
      } else {
        // Without a content type, the raw body becomes the message of a synthetic error carrying
        // the status code.
        error = OErrors.error(Integer.toString(status.getStatusCode()), "", textEntity, formatType);
      }

      Object fault = null;
      // An error's complex object is converted into a fault object that is passed on to
      // createException.
      if(error.getErrorComplexObject() != null) {
        fault = odataConfiguration.getOdataConverter().fromOEntity(error.getErrorComplexObject().getObject(),
            error.getErrorComplexObject().getComplexObjectName(), validateResponse);
      }
      exception = AbstractClient.this.createException(status, fault, error.getMessage(), error.getInnerError());
    } catch (RuntimeException e) {
      OError error = OErrors.error(Integer.toString(status.getStatusCode()), "Server error", textEntity, formatType);
      Object fault = null;
      if(error.getErrorComplexObject() != null) {
        fault = odataConfiguration.getOdataConverter().fromOEntity(error.getErrorComplexObject().getObject(),
            error.getErrorComplexObject().getComplexObjectName(), validateResponse);
      }
      exception = AbstractClient.this.createException(status, fault, error.getMessage(), error.getInnerError());
    }
    throw exception;
  }

  /**
   * A null payload makes ByteArrayInputStream throw, and that is rethrown through
   * Throwables.propagate.
   */
  protected XMLEventReader2 toXml(ODataClientResponse response) {
    byte[] payload = ((ODataClientResponseImpl) response).getPayload();
    try {
      return StaxUtil.newXMLEventReader(new BOMWorkaroundReader(new InputStreamReader(new ByteArrayInputStream(payload),
          StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  @Override
  public Reader getFeedReader(final String payload) {
    return new BOMWorkaroundReader(new StringReader(payload));
  }

  /**
   * Loads the resource through the context class loader and copies all its bytes, so the stream
   * can close before the reader is used; a missing resource ends in a propagated exception.
   */
  protected XMLEventReader2 toXml(String schemaFile) {
    try (InputStream textEntity = Thread.currentThread().getContextClassLoader().getResourceAsStream(schemaFile)) {
      return StaxUtil.newXMLEventReader(new BufferedReader(new BOMWorkaroundReader(new InputStreamReader(
          new ByteArrayInputStream(textEntity.readAllBytes()), StandardCharsets.UTF_8))));
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Compares the Content-Disposition value exactly and with case, so "inline; filename=x" counts
   * as not a stream.
   */
  public Boolean isStream(ODataClientResponse response) {
    boolean isStream = false;

    // In case of stream property - header "Content-Disposition" = inline is received
    HttpResponse httpResponse = ((ODataClientResponseImpl) response).getHttpResponse();
    Header header = httpResponse.getFirstHeader("Content-Disposition");
    if(header != null && "inline".equals(header.getValue())) {
      isStream = true;
    }
    return isStream;
  }

  /**
   * MERGE has no case here, which is why tunneling is applied before this lookup; any other method
   * leads to OsaRuntimeException.
   */
  private HttpUriRequest getRequestByMethod(final String method, final URI uri) {
    HttpUriRequest request;
    ODataHttpMethod oDataHttpMethod = ODataHttpMethod.fromString(method);
    switch (oDataHttpMethod) {
      case GET:
        request = new HttpGet(uri);
        break;
      case PUT:
        request = new HttpPut(uri);
        break;
      case POST:
        request = new HttpPost(uri);
        break;
      case PATCH:
        request = new HttpPatch(uri);
        break;
      case DELETE:
        request = new HttpDelete(uri);
        break;
      case OPTIONS:
        request = new HttpOptions(uri);
        break;
      case HEAD:
        request = new HttpHead(uri);
        break;
      default:
        throw new OsaRuntimeException("Method unknown: " + method);
    }
    return request;
  }

  /**
   * Reads the entity's content as UTF-8 and ends each line with CRLF, so "a\nb" becomes
   * "a\r\nb\r\n". This consumes the content, and a null entity gives null.
   */
  private String entityToString(final HttpEntity entity) {
    String result = null;
    try {
      if (entity != null && entity.getContent() != null) {
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8));
        final StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
          stringBuilder.append(line).append("\r\n");
        }
        bufferedReader.close();
        result = stringBuilder.toString();
      }
    } catch (final IOException e) {
      Throwables.propagate(e);
    }
    return result;
  }

  /**
   * Same line handling as entityToString but over a byte array, so it can be called again on the
   * same payload.
   */
  private String payloadToString(byte[] payload) {
    String result = null;
    try {
      if (payload != null) {
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(payload),
            StandardCharsets.UTF_8));
        final StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
          stringBuilder.append(line).append("\r\n");
        }
        bufferedReader.close();
        result = stringBuilder.toString();
      }
    } catch (final IOException e) {
      Throwables.propagate(e);
    }
    return result;
  }

  /**
   * Stored for the calling thread only; the same map object is later changed when "Empty" markers
   * remove keys from it.
   */
  public void setHeaders(Map<String, String> headers) {
    this.customHeaders.set(headers);
  }

  public Map<String, String> getHeaders() {
    return this.customHeaders.get();
  }

  /**
   * Logging is on only when the class loads, its SLF4J logger has debug or info enabled, and the
   * three-set constructor succeeds. Any exception leaves it off and logs a debug line.
   */
  @SuppressWarnings("unchecked")
  private boolean getLogEnabled() {
    boolean isLogEnabled = false;
    try {
      this.osaLoggingInterceptorClazz = Thread.currentThread().getContextClassLoader().loadClass(CLIENT_LOGGER);

      final Logger logger = LoggerFactory.getLogger(this.osaLoggingInterceptorClazz);
      if (logger != null && (logger.isDebugEnabled() || logger.isInfoEnabled())) {
        osaLoggingInterceptor = osaLoggingInterceptorClazz.getDeclaredConstructor(Set.class, Set.class, Set.class).newInstance(
            getPropertyAsSet("logging.include.headers"), getPropertyAsSet("logging.exclude.headers"),
            getPropertyAsSet("logging.exclude.properties"));
        isLogEnabled = true;
      }
      LOG.debug("Interceptor is loaded: {}", CLIENT_LOGGER);
    } catch (final Exception e) {
      LOG.debug(
          "Interceptor is not loaded: {}. Include osa-odata-mediation module in the application's classpath if external interceptors are required.",
          CLIENT_LOGGER);
    }

    return isLogEnabled;
  }

  private String nextId() {
    return Integer.toString(ID.incrementAndGet());
  }

  /**
   * When a header name repeats, the map keeps the last value.
   */
  private Map<String, String> headersToMap(final Header[] headers) {
    final Map<String, String> headerMap = new HashMap<>();
    if (headers != null) {
      for (int i = 0; i < headers.length; i++) {
        headerMap.put(headers[i].getName(), headers[i].getValue());
      }
    }
    return headerMap;
  }

  /**
   * Takes the last public method found with that name and calls it with the given arguments. Any
   * failure is logged at debug only, so logging can never break a request.
   */
  private void executeLogMethod(final String methodName, final Object... args) {
    try {
      Method logMethod = null;
      for (final Method method : this.osaLoggingInterceptorClazz.getMethods()) {
        if (methodName.equals(method.getName())) {
          logMethod = method;
        }
      }
      if (logMethod == null) {
        throw new NoSuchMethodException("Method " + methodName + " is not found.");
      }
      logMethod.invoke(osaLoggingInterceptor, args);
    } catch (final Exception e) {
      LOG.debug("Logging is failed: {}. {}", methodName, e.getMessage());
    }
  }

  /**
   * The slug flag is cleared and the length set to -1 before anything else, so the interceptor has
   * defined values even if building the payload fails.
   */
  @Override
  public List<ODataClientBatchResponse> batchRequest(final FormatType reqType, ODataClientRequest request, List<?> childRequests) {
    setMessageId(nextId());
    LOG.trace("batchRequest: Prepare Request message {}", getMessageId());
    long start = System.currentTimeMillis();

    List<ODataClientBatchResponse> result = null;

    isSlug.set(false);
    payloadLength.set(-1);

    final URI uri = buildURI(request, true);
    request = applyRequiredBehaviors(request);
    HttpMessage httpRequest = getRequestByMethod(request.getMethod(), uri);

    handleRequestHeaders(reqType, request, httpRequest, true);

    // The caller must give a multipart Content-Type; the boundary is everything after the first
    // '=', so "multipart/mixed; boundary=b1" gives "b1". A missing header gives null and throws
    // BadRequestException.
    String contentType = HttpHeaders.getFirstIgnoreCase(request.getHeaders(), "Content-Type");
    String boundary = contentType != null ? contentType.substring(contentType.indexOf('=') + 1) : null;
    if (boundary == null) {
      throw new BadRequestException("batchRequest's content type should contain boundary");
    }

    HttpEntity entity = null;
    AbstractHttpEntity entityToLog = null;
    HttpEntity entityToSend = null;
    // Must run after handleRequestHeaders, because it copies the merged outer headers into each
    // part and then sets the outer Accept to multipart/mixed.
    String entityString = buildBatchPayload(httpRequest, childRequests, contentType);
    payloadLength.set(entityString.length());

    // The batch method must carry an entity, normally POST, or this cast throws.
    HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) httpRequest;
    entity = new StringEntity(entityString, StandardCharsets.UTF_8.displayName());
    ((AbstractHttpEntity) entity).setContentType(contentType);

    // Set compression
    if (isCompress) {
      entity = new GzipCompressingEntityWrapper(entity, threshold);
    }

    entityRequest.setEntity(entity);

    LOG.trace("batchRequest: Prepare Request message {} done ({} ms)", getMessageId(), System.currentTimeMillis() - start);


    if(logEnabled) {
      entityToLog = new StringEntity(entityString, StandardCharsets.UTF_8.displayName());
      entityToLog.setContentType(contentType);
      // The log shows the request URL as given, not the URI with query parameters that was built.
      String url = request.getUrl();
      executeLogMethod(LOG_REQUEST, getMessageId(), entityToString(entityToLog), request.getHeaders(), contentType, url,
          request.getMethod());
    }

    CloseableHttpResponse httpResponse = null;
    try {
      LOG.trace("batchRequest: Request message {} sent to HttpClient", getMessageId());
      httpResponse = execute(httpRequest);
      result = buildODataClientBatchResponse(httpResponse, uri.toString(), childRequests);
    } catch (final Exception e) {
      closeHttpResponse(httpResponse);
      throw Throwables.propagate(e);
    } finally {
      // The finally block logs the elapsed time at debug level on both success and failure.
      LOG.debug("batchRequest: Process Response {} done ({} ms)", getMessageId(), System.currentTimeMillis() - start);
    }

    return result;
  }

  /**
   * Each part gets the outer headers except Content-Type, with the child's own headers replacing
   * them, and each part begins with CRLF, "--" and the boundary. Two children with boundary b give
   * "\r\n--b\r\n<p1>\r\n--b\r\n<p2>\r\n--b--\r\n". The closing line is written only when there are
   * children.
   */
  private String buildBatchPayload(HttpMessage httpRequest, List<?> childRequests, String contentType) {
    StringBuilder sb = new StringBuilder();
    Map<String, String> headers = new HashMap<>();

    String accept = getFirstHeaderValueIgnoreCase(httpRequest, "Accept");
    if (accept != null) {
      headers.put("Accept", accept);
    }

    for (Header header : httpRequest.getAllHeaders()) {
      if (!"Content-Type".equalsIgnoreCase(header.getName())) {
        headers.put(header.getName(), header.getValue());
      }
    }
    httpRequest.setHeader("Accept", "multipart/mixed");
    String boundary = contentType.substring(contentType.indexOf('=') + 1);
    if (boundary == null) {
      throw new BadRequestException("batchRequest's content type should contain boundary");
    }

    for (Object req : childRequests) {
      Map<String, String> childRequestHeaders = new HashMap<>();
      childRequestHeaders.putAll(headers);

      // Every child must be a BatchableRequest whose wrapped request is BatchSupport, or these
      // casts throw.
      childRequestHeaders.putAll(((BatchSupport) ((BatchableRequest) req).getWrappedRequest()).getHeaders());

      sb.append("\r\n--").append(boundary).append("\r\n");
      // Function calls are always written into the batch as GET parts through
      // FunctionRequestWrapper.
      if (req instanceof OperationRequest) {
        // FunctionRequestWrapper
        sb.append(((FunctionRequestWrapper) ((OperationRequest) req).getWrappedRequest()).formatRequest(getFormatType(), childRequestHeaders, "GET"));
      } else {
        sb.append(((OBatchSupport) ((BatchableRequest) req).getWrappedRequest()).formatRequest(getFormatType(), childRequestHeaders));
      }
    }

    if (!childRequests.isEmpty()) {
      sb.append("\r\n--").append(boundary).append("--\r\n");
    }

    return sb.toString();
  }

  /**
   * A status of 400 or above throws through handleUnexpectedResponse; any lower status, 3xx
   * included, is parsed as a multipart body.
   */
  private List<ODataClientBatchResponse> buildODataClientBatchResponse(final HttpResponse httpResponse, final String address,
      List<?> childRequests) {
    // Get Content-Type header and status code(like 202)
    String contentTypeHeader = getFirstHeaderValueIgnoreCase(httpResponse, "Content-Type");
    Response.StatusType status = getStatusType(httpResponse);
    if (status.getStatusCode() >= 400) {
      handleUnexpectedResponse(httpResponse, address, status);
    }

    final ODataClientResponseImpl osaODataClientResponse = new ODataClientResponseImpl(httpResponse);

    if(logEnabled) {
      executeLogMethod(LOG_RESPONSE, getMessageId(), payloadToString(osaODataClientResponse.getPayload()),
          headersToMap(httpResponse.getAllHeaders()), contentTypeHeader, address,
          httpResponse.getStatusLine().getStatusCode());
    }

    return parseResponse(osaODataClientResponse, childRequests, contentTypeHeader);
  }

  /**
   * Parts are matched to child requests by position, so the reply must list them in the same order
   * as childRequests. Each part's header values are joined with "; " before fillFromHeaders, so
   * values [a, b] become "a; b".
   */
  private List<ODataClientBatchResponse> parseResponse(ODataClientResponseImpl response, List<?> childRequests,
      String contentTypeHeader) {
    String header = HttpHeaders.getFirstIgnoreCase(response.getHeaders(), "DataServiceVersion");
    // The top-level DataServiceVersion is the default for every part; a part's own header can
    // replace it.
    ODataVersion version = InternalUtil.getDataServiceVersion(header);
    String textEntity = payloadToString(response.getPayload());
    List<ODataClientBatchResponse> batchResultList = new ArrayList<ODataClientBatchResponse>(childRequests.size());

    StringReader stringReader = new StringReader(textEntity);
    BufferedReader bufferedReader = new BufferedReader(stringReader);
    try {
      List<UnitPart> unitParts = parse(contentTypeHeader, bufferedReader);
      int i = 0;
      for (UnitPart unitPart : unitParts) {
        final ODataClientBatchResponse ocbr;
        if (unitPart.isChangeSet()) {
          ocbr = parseChangeSet(unitPart, (ChangeSetRequest) childRequests.get(i), version);
        } else {
          OBatchSupport so = (OBatchSupport) ((BatchableRequest) childRequests.get(i)).getWrappedRequest();
          ocbr = parseSingleBatchResponse(version, unitPart.getContent(), so, getFormatType());
        }
        batchResultList.add(ocbr);
        MultivaluedMap<String, String> multiBatchHeaders = ocbr.getHeaders();
        if (multiBatchHeaders != null) {
          Map<String, String> batchHeaders = new HashMap<>();
          for (String key: ocbr.getHeaders().keySet()) {
            batchHeaders.put(key, StringUtils.join(ocbr.getHeaders().get(key), "; "));
          }
          fillFromHeaders(batchHeaders);
        }
        i++;
      }
    } catch (IOException e) {
      Throwables.propagate(e);
    }
    return batchResultList;
  }

  /**
   * Collects the child parts' contents in order; a change set with no parts gives an empty result
   * set.
   */
  private ODataClientBatchResponse parseChangeSet(final UnitPart unitPart, final ChangeSetRequest csr, ODataVersion version) {

    final List<String> payloadList = new ArrayList<String>();
    if (unitPart.getParts() != null) {
      for (UnitPart childPart : unitPart.getParts()) {
        payloadList.add(childPart.getContent());
      }
    }
    return parseChangeSetOperationResponse(version, payloadList, csr, getFormatType());
  }

  /**
   * The first line is split on whitespace and the code is the second token, so "HTTP/1.1 201
   * Created" gives 201. Headers run until the first empty line. The body lines are then joined
   * without separators, and empty lines in the body are dropped. Any failure is wrapped in
   * OsaRuntimeException.
   */
  private ODataClientBatchResponse parseSingleBatchResponse(ODataVersion topVersion, String content, OBatchSupport so,
      FormatType formatType) {
    BufferedReader reader = new BufferedReader(new StringReader(content));
    String line;
    ODataVersion version = topVersion;
    try {
      line = reader.readLine();
      String[] statusLine = line.split("\\s");

      // status
      int status = Integer.parseInt(statusLine[1]);
      boolean isHeader = true;

      // headers
      final List<String> contentType = new ArrayList<String>();
      final MultivaluedMap<String, String> inboundHeaders = new HeaderMap();

      StringBuilder sb = new StringBuilder();
      int idx = 0;
      while ((line = reader.readLine()) != null) {

        if (line.isEmpty()) {
          isHeader = false;
          continue;
        }

        if (isHeader) {
          idx = line.indexOf(":");
          String key = line.substring(0, idx).trim();
          String value = line.substring(idx + 1).trim();
          if ("Content-Type".equalsIgnoreCase(key)) {
            contentType.add(value);
          }
          inboundHeaders.add(key, value);
          if (key.equalsIgnoreCase("DataServiceVersion")) {
            if (value != null && !value.isEmpty()) {
              version = InternalUtil.getDataServiceVersion(value);
            }
          }
          continue;
        }
        sb.append(line);
      }
      Object result = null;
      // Without a Content-Type header the result stays null, as for a 204 part.
      if (!contentType.isEmpty()) {
        // A non-2xx part stores the created exception as its result instead of throwing it, so the
        // other parts of the batch are still returned.
        if (!statusLine[1].startsWith("2")) {
          String textError = sb.toString();
          OError error = null;
          Response.StatusType statusType = Response.Status.fromStatusCode(status);

          String contentTypeHeader = HttpHeaders.getFirstIgnoreCase(inboundHeaders, "Content-Type");
          if(textError != null && !textError.equals("") && contentTypeHeader != null) {
            formatType = getFormatType(contentTypeHeader);
            error = (OError) FormatParserFactory.getParser(OError.class,
                formatType, new Settings(ODataConstants.DATA_SERVICE_VERSION, getMetadata(), null, null)).parse(new StringReader(textError));
          } else {
            error = OErrors.error(Integer.toString(status), "", textError, FormatType.ATOM);
          }

          Object fault = null;
          if(error.getErrorComplexObject() != null) {
            fault = odataConfiguration.getOdataConverter().fromOEntity(error.getErrorComplexObject().getObject(),
                error.getErrorComplexObject().getComplexObjectName(), validateResponse);
          }
          result = this.createException(statusType, fault, error.getMessage(), error.getInnerError());
        }
        else if(so instanceof ConsumerFunctionCallRequest && isStreamBatchPart(contentType)) {
          result = ((ConsumerFunctionCallRequest)so).getStream(version, sb.toString(), formatType);
        } else {
          result = so.getResult(version, sb.toString(), formatType);
        }
      }
      return new ODataClientBatchResponseImpl(status, inboundHeaders, result);
    } catch (Exception e) {
      throw new OsaRuntimeException("parseSingleBatchResponse got Excepton:", e);
    }
  }

  /**
   * The j-th content is paired with the j-th request of the change set, which must be a
   * ChangeSetRequestImpl.
   */
  private ODataClientBatchResponse parseChangeSetOperationResponse(ODataVersion version, List<String> contentList,
      ChangeSetRequest csr, FormatType formatType) {

    ODataClientChangeSetResponse impl = new ConsumerChangeSetResponseImpl();
    int j = 0;
    for (String content : contentList) {
      OBatchSupport so = (OBatchSupport) ((ChangeSetRequestImpl) csr).getWrappedRequest().getRequests().get(j);
      ODataClientBatchResponse ocbr = parseSingleBatchResponse(version, content, so, formatType);
      impl.add(ocbr);
      j++;
    }
    return (ODataClientBatchResponse) impl;
  }

  /**
   * With boundary b, "--b" closes the current part and starts a new one, and "--b--" ends the
   * list. Lines before the first delimiter are ignored. Parsing stops at the closing delimiter or
   * at end of input, and the last open part is added either way.
   */
  private List<UnitPart> parse(String contentTypeHeader, BufferedReader br) throws IOException {
    StringBuilder sb = null;
    String currentLine = null;
    List<UnitPart> parts = new ArrayList<UnitPart>();
    // Without "multipart" in the header the boundary stays empty, so only lines equal to "--" act
    // as delimiters.
    String boundary = "";
    if (contentTypeHeader.contains(MULTIPART_BASE)) {
      boundary = contentTypeHeader.substring(contentTypeHeader.indexOf('=') + 1);
    }
    boundary = "--" + boundary;
    String endBatchBoundary = boundary + "--";
    while ((currentLine = br.readLine()) != null) {
      if (currentLine.equals(boundary)) {
        if (sb != null) {
          UnitPart part = parseOnePart(sb.toString());
          if (part != null) {
            parts.add(part);
          }
        }
        sb = new StringBuilder();
        continue;
      }
      if (currentLine.equals(endBatchBoundary)) {
        if (sb != null) {
          UnitPart part = parseOnePart(sb.toString());
          if (part != null) {
            parts.add(part);
          }
        }
        return parts;
      }
      if (sb != null) {
        sb.append(currentLine).append("\r\n");
      }
    }
    if (sb != null) {
      UnitPart part = parseOnePart(sb.toString());
      if (part != null) {
        parts.add(part);
      }
    }
    return parts;
  }

  /**
   * Reads headers until the first blank line. A multipart/mixed Content-Type is parsed again as a
   * nested change set; any other type is a single unit holding the rest of the text. It returns
   * null when no blank line is found.
   */
  private UnitPart parseOnePart(String content) throws IOException {
    boolean isHeader = true;
    boolean isChangeSet = false;
    BufferedReader br = new BufferedReader(new StringReader(content));
    String currentLine = null;
    String cType = null;
    while ((currentLine = br.readLine()) != null) {
      if (isHeader) {
        // jump to the body.
        if (currentLine.trim().equals("")) {
          isHeader = false;
          if (isChangeSet) {
            UnitPart unit = parseChangeSet(cType, br);
            br.close();
            return unit;
          } else {
            UnitPart unit = parseSingleUnit(br);
            br.close();
            return unit;
          }
        }
        if (cType == null && currentLine.toLowerCase().startsWith(CONTENT_TYPE)) {
          cType = currentLine.substring(CONTENT_TYPE.length()).trim();
          if (cType.startsWith("multipart/mixed")) {
            isChangeSet = true;
          } else {
            if (cType.toLowerCase().startsWith("application/http")) {
              isChangeSet = false;
            }
          }
        }
      }
    }
    br.close();
    return null;
  }

  /**
   * Reads the rest of the part with the nested content type's boundary, on the same reader, and
   * returns a change-set unit holding no content, only children.
   */
  private UnitPart parseChangeSet(String cType, BufferedReader br) throws IOException {
    List<UnitPart> childList = parse(cType, br);
    UnitPart unitPart = new UnitPart(true, null);
    unitPart.setParts(childList);
    return unitPart;
  }

  /**
   * Keeps the inner HTTP response, status line and headers included, with CRLF line ends for
   * parseSingleBatchResponse to read.
   */
  private UnitPart parseSingleUnit(BufferedReader br) throws IOException {
    StringBuilder sb = new StringBuilder();
    String currentLine;
    while ((currentLine = br.readLine()) != null) {
      sb.append(currentLine).append("\r\n");
    }
    return new UnitPart(false, sb.toString());
  }

  /**
   * True unless some content type contains application/json, so "image/png" alone gives true; it
   * is only called with a non-empty list.
   */
  private boolean isStreamBatchPart(List<String> contentTypes) {
    boolean isStream = true;

    for(String type : contentTypes) {
      if(type.contains("application/json")) {
        isStream = false;
        break;
      }
    }
    return isStream;
  }

  /**
   * Order matters: "application/json;odata=verbose" contains both tests and maps to JSON because
   * verbose is checked first. Other JSON types map to JSON_LITE, and everything else maps to ATOM.
   */
  private FormatType getFormatType(final String format) {
    FormatType formatType;
    if (format.contains("odata=verbose")) {
      formatType = FormatType.JSON;
    } else if (format.contains("application/json")) {
      formatType = FormatType.JSON_LITE;
    } else {
      formatType = FormatType.ATOM;
    }

    return formatType;
  }

  /**
   * The reverse of getFormatType(String); format types not listed fall back to verbose JSON.
   */
  private String getContentType(final FormatType formatType) {
    String contentType = null;
    switch (formatType) {
      case JSON:
        contentType = "application/json;odata=verbose";
        break;
      case JSON_LITE:
        contentType = "application/json;odata=minimalmetadata";
        break;
      case ATOM:
        contentType = "application/atom+xml";
        break;
      default:
        contentType = "application/json;odata=verbose";
        break;
    }

    return contentType;
  }

  /**
   * The cast holds because every message comes from getRequestByMethod. An IOException is wrapped
   * in OsaRuntimeException, and stopWatch runs in the finally block in every case.
   */
  private CloseableHttpResponse execute(HttpMessage httpRequest) {
    CloseableHttpResponse httpResponse = null;
    try {
      startMainTask("OSA SERVICE CALL");
      httpResponse = httpClient.execute((HttpUriRequest) httpRequest);

      fillFromHeaders(headersToMap(httpResponse.getAllHeaders()));
    } catch (final IOException e) {
      throw new OsaRuntimeException("Failed to execute request. Response is null.", e);
    } finally {
      stopWatch();
    }
    return httpResponse;
  }

  /**
   * Codes that Response.Status doesn't list, such as 299, get an anonymous StatusType that keeps
   * the code and reason phrase but has a null family.
   */
  private Response.StatusType getStatusType(HttpResponse httpResponse) {
    Response.StatusType status = Response.Status.fromStatusCode(httpResponse.getStatusLine().getStatusCode());
    if (status == null) {
      final StatusLine statusLine = httpResponse.getStatusLine();
      status = new Response.StatusType() {

        @Override
        public int getStatusCode() {
          return statusLine.getStatusCode();
        }

        @Override
        public Response.Status.Family getFamily() {
          return null;
        }

        @Override
        public String getReasonPhrase() {
          return statusLine.getReasonPhrase();
        }
      };
    }
    return status;
  }

  /**
   * Uses the same merge rule as request headers: it appends after a comma unless the value is
   * already a substring, and adds the header otherwise.
   */
  private void fillHeaders(HttpMessage httpRequest, ThreadLocal<Map<String, String>> headers) {
    if (headers.get() != null) {
      for (Map.Entry<String, String> header : headers.get().entrySet()) {
        if (httpRequest.containsHeader(header.getKey()) && httpRequest.getFirstHeader(header.getKey()) != null) {
          if (!httpRequest.getFirstHeader(header.getKey()).getValue().contains(header.getValue())) {
            String updateHeaderValue = httpRequest.getFirstHeader(header.getKey()).getValue() + "," + header.getValue();
            httpRequest.setHeader(header.getKey(), updateHeaderValue);
          }
        } else {
          httpRequest.addHeader(header.getKey(), header.getValue());
        }
      }
    }
  }

  /**
   * The interceptor runs on the thread calling execute, so it reads that thread's values. With
   * threshold 1000, a length of 999 gets no header and 1000 does. isSlug must be set first, which
   * doRequest and batchRequest both do.
   */
  private void setContentEncoding(HttpClientBuilder hcBuilder) {
    hcBuilder.addInterceptorFirst(new HttpRequestInterceptor() {
      @Override
      public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        if (isCompress && (isSlug.get() || payloadLength.get() != null && payloadLength.get() >= threshold)) {
          request.setHeader("Content-Encoding", "gzip");
        }
      }
    });
  }


  /**
   * A failure to close is only logged, so the original exception still propagates to the caller.
   */
  private void closeHttpResponse(CloseableHttpResponse httpResponse) {
    if (httpResponse != null) {
      try {
        httpResponse.close();
      } catch (IOException e) {
        LOG.error("Failed to close httpResponse. ", e);
      }
    }
  }

  /**
   * Splits on commas with any whitespace around them, so "a , b" gives {a, b}; an absent or empty
   * value gives an empty set. A duplicate such as "a,a" makes Set.of throw, which getLogEnabled
   * catches and so leaves logging off.
   */
  private Set<String> getPropertyAsSet(String name) {
    String[] values = {};
    String value = domainConfiguration.getEffectiveProperties().getProperty(name);
    if (value != null && !value.isEmpty()) {
      values = value.split("\\s*,\\s*");
    }
    return Set.of(values);
  }

  public void setMessageId(String messageId) {
    this.messageId.set(messageId);
  }

  public String getMessageId() {
    return messageId.get();
  }

  /**
   * ThreadLocal removal affects only the thread running this callback; closing the shared client
   * then stops sending from every thread.
   */
  @PreDestroy
  private void closeClient() throws IOException {
    payloadLength.remove();
    isSlug.remove();
    customHeaders.remove();
    messageId.remove();
    formatType.remove();
    httpClient.close();
  }

  protected OData4jConfiguration getODataConfiguration() {
    return this.odataConfiguration;
  }

  public abstract OSAEdmGenerator getEdmGenerator();

  /**
   * Called with every URI that buildURI produces, before it is used.
   */
  public abstract void fillURI(URI uri);

  /**
   * Used both for top-level errors, which are thrown, and for batch part errors, which are
   * returned as part results.
   */
  protected abstract RuntimeException createException(Response.StatusType status, Object fault, String message,
      String innerError);

  /**
   * Timing hooks that do nothing here; they are called around marshalling and execute.
   */
  protected void startWatch(String taskName) {

  }

  protected void stopWatch() {

  }

  protected void startMainTask(String taskName) {

  }

  protected void printWatchResults() {

  }

  protected void copyTasks() {

  }

  /**
   * Receives the headers of every raw response from execute and each batch part's joined headers.
   */
  protected abstract void fillFromHeaders(Map<String, String> headers);

  /**
   * Null until setFormatType has been called on the current thread.
   */
  @Override
  public FormatType getFormatType() {
    return formatType.get();
  }

  public void setFormatType(FormatType formatType) {
    this.formatType.set(formatType);
  }

  /**
   * This is a plain field, so the change applies to all threads using this instance.
   */
  public void setValidateResponse(boolean validateResponse) {
    this.validateResponse = validateResponse;
  }

}
