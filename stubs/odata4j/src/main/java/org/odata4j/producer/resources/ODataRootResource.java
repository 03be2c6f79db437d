// Stand-in for the odata4j fork's JAX-RS resources (service document, $metadata, entity sets,
// entities, navigation, $count, $links, function imports, $value and media, $batch): one root
// resource of the plain host. It parses the OData URL itself (0.7.0's OptionsQueryParser reads the
// query options), builds the ODataContext the producer reads, calls the context-taking producer and
// writes the answer with the format writers (JSON lite, verbose JSON or Atom as Accept/$format ask).
package org.odata4j.producer.resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;

import org.apache.cxf.jaxrs.impl.UriInfoImpl;
import org.apache.cxf.jaxrs.utils.JAXRSUtils;
import org.apache.cxf.message.Message;
import org.odata4j.core.ODataConstants;
import org.odata4j.core.ODataHttpMethod;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OCollection;
import org.odata4j.core.OComplexObject;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OEntityIds;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OEnumObjects;
import org.odata4j.core.OError;
import org.odata4j.core.OErrors;
import org.odata4j.core.OFunctionParameter;
import org.odata4j.core.OFunctionParameters;
import org.odata4j.core.OObject;
import org.odata4j.core.OSimpleObjects;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.edm.EdmFunctionParameter;
import org.odata4j.edm.EdmMember;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmType;
import org.odata4j.exceptions.BadRequestException;
import org.odata4j.exceptions.MethodNotAllowedException;
import org.odata4j.exceptions.NotFoundException;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.Entry;
import org.odata4j.format.FormatParser;
import org.odata4j.format.FormatParserFactory;
import org.odata4j.format.FormatType;
import org.odata4j.format.FormatWriter;
import org.odata4j.format.FormatWriterFactory;
import org.odata4j.format.Settings;
import org.odata4j.format.SingleLink;
import org.odata4j.format.SingleLinks;
import org.odata4j.format.xml.EdmxFormatWriter;
import org.odata4j.internal.InternalUtil;
import org.odata4j.producer.BaseResponse;
import org.odata4j.producer.CollectionResponse;
import org.odata4j.producer.ComplexObjectResponse;
import org.odata4j.producer.CountResponse;
import org.odata4j.producer.EntitiesResponse;
import org.odata4j.producer.EntityIdResponse;
import org.odata4j.producer.EntityQueryInfo;
import org.odata4j.producer.EntityResponse;
import org.odata4j.producer.ErrorResponse;
import org.odata4j.producer.ErrorResponseExtension;
import org.odata4j.producer.ODataContext;
import org.odata4j.producer.ODataContextImpl;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.OMediaLinkExtension;
import org.odata4j.producer.PropertyResponse;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.Responses;
import org.odata4j.producer.SimpleResponse;
import org.odata4j.producer.StreamResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

@Path("/")
public class ODataRootResource extends BaseResource {

  static final String DATA_SERVICE_VERSION = ODataConstants.DATA_SERVICE_VERSION_HEADER;

  private static final ObjectMapper JSON = new ObjectMapper();

  private final ODataProducer producer;

  @Context
  private Providers providers;

  public ODataRootResource(ODataProducer producer) {
    this.producer = producer;
  }

  @GET
  @Path("{path: .*}")
  public Response get(@Context HttpHeaders httpHeaders) throws IOException {
    return handle("GET", httpHeaders, null);
  }

  @POST
  @Path("{path: .*}")
  public Response post(@Context HttpHeaders httpHeaders, InputStream payload) throws IOException {
    // X-HTTP-Method tunnels PUT, MERGE, PATCH and DELETE through POST
    String tunnelled = httpHeaders.getHeaderString(ODataConstants.Headers.X_HTTP_METHOD);
    return handle(tunnelled == null || tunnelled.trim().isEmpty() ? "POST" : tunnelled.trim().toUpperCase(), httpHeaders, payload);
  }

  @PUT
  @Path("{path: .*}")
  public Response put(@Context HttpHeaders httpHeaders, InputStream payload) throws IOException {
    return handle("PUT", httpHeaders, payload);
  }

  @PATCH
  @Path("{path: .*}")
  public Response patch(@Context HttpHeaders httpHeaders, InputStream payload) throws IOException {
    return handle("PATCH", httpHeaders, payload);
  }

  @MERGE
  @Path("{path: .*}")
  public Response merge(@Context HttpHeaders httpHeaders, InputStream payload) throws IOException {
    return handle("MERGE", httpHeaders, payload);
  }

  @DELETE
  @Path("{path: .*}")
  public Response delete(@Context HttpHeaders httpHeaders) throws IOException {
    return handle("DELETE", httpHeaders, null);
  }

  private Response handle(String method, HttpHeaders httpHeaders, InputStream payload) throws IOException {
    String path = new UriInfoImpl(JAXRSUtils.getCurrentMessage()).getPath(false);
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    // the producer tells a function's $value call by the "value" path parameter
    MultivaluedMap<String, String> templateParams = new MultivaluedHashMap<String, String>();
    templateParams.putSingle("path", path);
    if (path.endsWith("$value")) {
      templateParams.putSingle("value", "$value");
    }
    UriInfo uriInfo = new ServiceUriInfo(JAXRSUtils.getCurrentMessage(), templateParams);
    Call call = new Call(method, path, uriInfo, httpHeaders, httpHeaders, null,
        payload == null ? null : readAll(payload));
    try {
      if ("$batch".equals(path)) {
        requireMethod(call, "POST");
        return new BatchHandler(this).process(call);
      }
      return dispatch(call);
    } catch (ODataProducerException e) {
      return error(call, e);
    }
  }

  /**
   * odata4j's own exceptions (not found, bad request, method not allowed ... raised by the host or
   * the library) answer with their status and an OData error body; the producer's other exceptions
   * go to the caller's exception mappers.
   */
  Response error(Call call, ODataProducerException e) {
    FormatWriter<ErrorResponse> writer = FormatWriterFactory.getFormatWriter(ErrorResponse.class,
        call.headers.getAcceptableMediaTypes(), call.query("$format"), call.query("$callback"));
    StringWriter sw = new StringWriter();
    ErrorResponseExtension extension = producer.findExtension(ErrorResponseExtension.class);
    OError error = e.getOError();
    if (extension == null || !extension.returnInnerError(call.requestHeaders, call.uriInfo, e)) {
      error = OErrors.error(error.getCode(), error.getMessage(), null);
    }
    writer.write(call.uriInfo, sw, Responses.error(error));
    return Response.status(e.getHttpStatus()).type(writer.getContentType())
        .header(ODataConstants.Headers.DATA_SERVICE_VERSION, DATA_SERVICE_VERSION).entity(sw.toString()).build();
  }

  /**
   * CXF's UriInfo with the service root as the writers need it: ending with "/" and with the host the
   * request named (CXF answers with the endpoint's, e.g. "localhost" for "127.0.0.1").
   */
  static class ServiceUriInfo extends UriInfoImpl {

    ServiceUriInfo(Message message, MultivaluedMap<String, String> templateParams) {
      super(message, templateParams);
    }

    @Override
    public URI getBaseUri() {
      URI request = getRequestUri();
      String path = super.getBaseUri().getRawPath();
      if (path == null || !path.endsWith("/")) {
        path = (path == null ? "" : path) + "/";
      }
      return URI.create(request.getScheme() + "://" + request.getRawAuthority() + path);
    }

    @Override
    public UriBuilder getBaseUriBuilder() {
      return UriBuilder.fromUri(getBaseUri());
    }
  }

  /** One operation: a request, or a part of a $batch request. */
  static class Call {
    final String method;
    final String path;
    final UriInfo uriInfo;
    final HttpHeaders headers;
    final HttpHeaders requestHeaders;
    final HeaderMap partHeaders;
    final byte[] body;

    Call(String method, String path, UriInfo uriInfo, HttpHeaders headers, HttpHeaders requestHeaders,
        HeaderMap partHeaders, byte[] body) {
      this.method = method;
      this.path = path;
      this.uriInfo = uriInfo;
      this.headers = headers;
      this.requestHeaders = requestHeaders;
      this.partHeaders = partHeaders;
      this.body = body;
    }

    String query(String name) {
      return uriInfo.getQueryParameters().getFirst(name);
    }
  }

  Providers getProviders() {
    return providers;
  }

  ODataProducer getProducer() {
    return producer;
  }

  /** The context the producer reads: UriInfo, HttpHeaders, the HTTP method and, in a batch, the part's headers. */
  ODataContext context(Call call) {
    ODataContextImpl.Builder builder = ODataContextImpl.builder()
        .aspect(UriInfo.class, call.uriInfo)
        .aspect(HttpHeaders.class, call.requestHeaders)
        .aspect(ODataHttpMethod.class, ODataHttpMethod.valueOf(call.method))
        .requestHeaders(call.requestHeaders);
    if (call.partHeaders != null) {
      builder.aspect(HeaderMap.class, call.partHeaders);
    }
    return builder.build();
  }

  Response dispatch(Call call) throws IOException {
    EdmDataServices metadata = producer.getMetadata();
    List<String> segments = new ArrayList<String>();
    for (String segment : call.path.split("/")) {
      if (!segment.isEmpty()) {
        segments.add(decode(segment));
      }
    }
    if (segments.isEmpty()) {
      requireMethod(call, "GET");
      return write(call, EdmDataServices.class, metadata, Status.OK);
    }
    String first = segments.get(0);
    if ("$metadata".equals(first)) {
      requireMethod(call, "GET");
      StringWriter sw = new StringWriter();
      EdmxFormatWriter.write(metadata, sw);
      return ok(sw.toString(), ODataConstants.APPLICATION_XML_CHARSET_UTF8);
    }
    String name = first;
    String keyText = null;
    int paren = first.indexOf('(');
    if (paren > 0 && first.endsWith(")")) {
      name = first.substring(0, paren);
      keyText = first.substring(paren);
      if ("()".equals(keyText)) {
        keyText = null;
      }
    }
    List<String> rest = segments.subList(1, segments.size());
    EdmEntitySet entitySet = metadata.findEdmEntitySet(name);
    if (entitySet == null) {
      EdmFunctionImport function = metadata.findEdmFunctionImport(name);
      if (function == null) {
        throw new NotFoundException("Resource not found for the segment '" + name + "'");
      }
      return callFunction(call, function, rest);
    }
    if (keyText == null) {
      return entitySetRequest(call, entitySet, rest);
    }
    return entityRequest(call, entitySet, OEntityKey.parse(keyText), rest);
  }

  // --- entity sets

  private Response entitySetRequest(Call call, EdmEntitySet entitySet, List<String> rest) throws IOException {
    String cast = null;
    List<String> tail = rest;
    if (!tail.isEmpty() && isTypeName(tail.get(0))) {
      cast = tail.get(0);
      tail = tail.subList(1, tail.size());
    }
    ODataContext context = context(call);
    if (tail.size() == 1 && "$count".equals(tail.get(0))) {
      requireMethod(call, "GET");
      CountResponse count = producer.getEntitiesCount(context, entitySet.getName(), cast, queryInfo(call));
      return ok(Long.toString(count.getCount()), ODataConstants.TEXT_PLAIN_CHARSET_UTF8);
    }
    if (!tail.isEmpty()) {
      throw new NotFoundException("Resource not found for the segment '" + tail.get(0) + "'");
    }
    if ("GET".equals(call.method)) {
      EntitiesResponse response = producer.getEntities(context, entitySet.getName(), cast, queryInfo(call));
      if (response == null) {
        throw new NotFoundException(entitySet.getName());
      }
      return write(call, EntitiesResponse.class, response, Status.OK);
    }
    requireMethod(call, "POST");
    if (Boolean.TRUE.equals(entitySet.getType().getHasStream())) {
      OMediaLinkExtension extension = getMediaLinkExtension(call.headers, call.uriInfo, entitySet, producer, context);
      OEntity mle = extension.createMediaLinkEntry(context, entitySet, call.headers, call.partHeaders);
      mle = extension.updateMediaLinkEntry(context, mle, new ByteArrayInputStream(body(call)));
      return created(call, Responses.entity(mle));
    }
    OEntity entity = readEntity(call, entitySet, null);
    EntityResponse response = producer.createEntity(context, entitySet.getName(), entity);
    if (call.partHeaders != null) {
      // inside a $batch the producer decides what the POST part answers with
      response = producer.createResponseForBatchPostOperation(entitySet.getName(), response.getEntity());
    }
    return created(call, response);
  }

  private Response created(Call call, EntityResponse response) {
    Response written = write(call, EntityResponse.class, response, Status.CREATED);
    if (response.getEntity() == null) {
      return written;
    }
    String location = getForwardedBaseUrl(call.requestHeaders, call.partHeaders, call.uriInfo)
        + InternalUtil.getEntityRelId(response.getEntity());
    return Response.fromResponse(written).location(URI.create(location)).build();
  }

  // --- entities

  private Response entityRequest(Call call, EdmEntitySet entitySet, OEntityKey key, List<String> rest) throws IOException {
    String cast = null;
    List<String> tail = rest;
    if (!tail.isEmpty() && isTypeName(tail.get(0))) {
      cast = tail.get(0);
      tail = tail.subList(1, tail.size());
    }
    ODataContext context = context(call);
    String setName = entitySet.getName();
    if (tail.isEmpty()) {
      switch (call.method) {
        case "GET":
          EntityResponse response = producer.getEntity(context, setName, cast, key, entityQueryInfo(call));
          if (response == null || response.getEntity() == null) {
            throw new NotFoundException(setName + key.toKeyString());
          }
          return write(call, EntityResponse.class, response, Status.OK);
        case "PUT":
          producer.updateEntity(context, setName, readEntity(call, entitySet, key));
          return noContent();
        case "PATCH":
        case "MERGE":
          producer.mergeEntity(context, setName, readEntity(call, entitySet, key));
          return noContent();
        case "DELETE":
          producer.deleteEntity(context, setName, cast, key);
          return noContent();
        default:
          throw new MethodNotAllowedException(call.method + " is not allowed for an entity");
      }
    }
    String head = tail.get(0);
    if ("$value".equals(head) && tail.size() == 1) {
      return media(call, context, entitySet, cast, key);
    }
    if ("$links".equals(head)) {
      if (tail.size() != 2) {
        throw new BadRequestException("$links needs one navigation property");
      }
      return links(call, context, entitySet, key, tail.get(1));
    }
    String last = tail.get(tail.size() - 1);
    if ("$count".equals(last)) {
      requireMethod(call, "GET");
      CountResponse count = producer.getNavPropertyCount(context, setName, cast, key,
          join(tail.subList(0, tail.size() - 1)), queryInfo(call));
      return ok(Long.toString(count.getCount()), ODataConstants.TEXT_PLAIN_CHARSET_UTF8);
    }
    String navProp = join(tail);
    if ("POST".equals(call.method)) {
      EdmEntitySet target = targetSet(entitySet, cast, head);
      EntityResponse response = producer.createEntity(context, setName, key, navProp, readEntity(call, target, null));
      return created(call, response);
    }
    requireMethod(call, "GET");
    BaseResponse response = producer.getNavProperty(context, setName, cast, key, navProp, queryInfo(call));
    if ("$value".equals(last) && response instanceof PropertyResponse) {
      PropertyResponse property = (PropertyResponse) response;
      if (property.getProperty() == null || property.getProperty().getValue() == null) {
        return noContent();
      }
      return ok(String.valueOf(property.getProperty().getValue()), ODataConstants.TEXT_PLAIN_CHARSET_UTF8);
    }
    return writeResponse(call, response);
  }

  // --- media resources

  private Response media(Call call, ODataContext context, EdmEntitySet entitySet, String cast, OEntityKey key) throws IOException {
    OMediaLinkExtension extension = getMediaLinkExtension(call.headers, call.uriInfo, entitySet, producer, context);
    switch (call.method) {
      case "GET": {
        EntityQueryInfo query = entityQueryInfo(call);
        EntityResponse entity = producer.getEntity(context, entitySet.getName(), cast, key, query);
        if (entity == null || entity.getEntity() == null) {
          throw new NotFoundException(entitySet.getName() + key.toKeyString());
        }
        InputStream stream = extension.getInputStreamForMediaLinkEntry(context, entity.getEntity(), null, query);
        String contentType = extension.getMediaLinkContentType(context, entity.getEntity());
        String entityTag = extension.getMediaLinkEntityTag(context, entity.getEntity());
        Response.ResponseBuilder builder = Response.ok(stream == null ? new byte[0] : readAll(stream),
            contentType == null ? MediaType.APPLICATION_OCTET_STREAM : contentType)
            .header(ODataConstants.Headers.DATA_SERVICE_VERSION, DATA_SERVICE_VERSION)
            .header("Content-Disposition", extension.getMediaLinkContentDisposition(context, entity.getEntity()));
        if (entityTag != null) {
          builder.header(HttpHeaders.ETAG, entityTag);
        }
        return builder.build();
      }
      case "PUT": {
        OEntity mle = extension.getMediaLinkEntryForUpdateOrDelete(context, entitySet, key, call.headers);
        extension.updateMediaLinkEntry(context, mle, new ByteArrayInputStream(body(call)));
        return noContent();
      }
      case "DELETE":
        return deleteMedia(call, context, entitySet, key);
      default:
        throw new MethodNotAllowedException(call.method + " is not allowed for $value");
    }
  }

  private Response deleteMedia(Call call, ODataContext context, EdmEntitySet entitySet, OEntityKey key) {
    OMediaLinkExtension extension = getMediaLinkExtension(call.headers, call.uriInfo, entitySet, producer, context);
    OEntity mle = extension.getMediaLinkEntryForUpdateOrDelete(context, entitySet, key, call.headers);
    extension.deleteStream(context, mle, queryInfo(call));
    return noContent();
  }

  // --- links

  private Response links(Call call, ODataContext context, EdmEntitySet entitySet, OEntityKey key, String navSegment) throws IOException {
    String navProp = navSegment;
    OEntityKey targetKey = null;
    int paren = navSegment.indexOf('(');
    if (paren > 0 && navSegment.endsWith(")")) {
      navProp = navSegment.substring(0, paren);
      targetKey = OEntityKey.parse(navSegment.substring(paren));
    }
    OEntityId source = OEntityIds.create(entitySet.getName(), key);
    switch (call.method) {
      case "GET": {
        EntityIdResponse response = producer.getLinks(context, source, navProp);
        String base = getForwardedBaseUrl(call.requestHeaders, call.partHeaders, call.uriInfo);
        StringWriter sw = new StringWriter();
        FormatWriter<?> writer;
        if (response.getMultiplicity() == org.odata4j.edm.EdmMultiplicity.MANY) {
          FormatWriter<SingleLinks> fw = FormatWriterFactory.getFormatWriter(SingleLinks.class,
              call.headers.getAcceptableMediaTypes(), call.query("$format"), call.query("$callback"));
          fw.write(call.uriInfo, sw, SingleLinks.create(base, response.getEntities()));
          writer = fw;
        } else {
          Iterator<OEntityId> ids = response.getEntities().iterator();
          if (!ids.hasNext()) {
            return noContent();
          }
          FormatWriter<SingleLink> fw = FormatWriterFactory.getFormatWriter(SingleLink.class,
              call.headers.getAcceptableMediaTypes(), call.query("$format"), call.query("$callback"));
          fw.write(call.uriInfo, sw, SingleLinks.create(base, ids.next()));
          writer = fw;
        }
        return ok(sw.toString(), writer.getContentType());
      }
      case "POST":
        producer.createLink(context, source, navProp, readLink(call));
        return noContent();
      case "PUT":
      case "PATCH":
      case "MERGE":
        producer.updateLink(context, source, navProp, targetKey, readLink(call));
        return noContent();
      case "DELETE":
        producer.deleteLink(context, source, navProp, targetKey);
        return noContent();
      default:
        throw new MethodNotAllowedException(call.method + " is not allowed for $links");
    }
  }

  /** The target of a link body: {"url": "..."} (JSON lite), {"uri": "..."} (verbose JSON) or <uri>...</uri> (XML). */
  private OEntityId readLink(Call call) throws IOException {
    String payload = new String(body(call), charset(call)).trim();
    String uri;
    if (payload.startsWith("{")) {
      JsonNode node = JSON.readTree(payload);
      JsonNode url = node.get("url");
      if (url == null && node.get("d") != null) {
        url = node.get("d").get("url");
      }
      if (url == null) {
        // verbose JSON: {"d": {"uri": "..."}}
        url = node.has("d") ? node.get("d").get("uri") : node.get("uri");
      }
      if (url == null) {
        throw new BadRequestException("the link body has no url");
      }
      uri = url.asText();
    } else {
      int start = payload.indexOf('>', payload.indexOf("<uri"));
      int end = payload.indexOf("</uri>");
      if (start < 0 || end < 0) {
        throw new BadRequestException("the link body has no uri");
      }
      uri = payload.substring(start + 1, end).trim();
    }
    String base = call.uriInfo.getBaseUri().toString();
    if (uri.startsWith(base)) {
      uri = uri.substring(base.length());
    } else if (uri.contains("://")) {
      // another host name for the same service (e.g. behind a proxy): keep the last segment
      uri = uri.substring(uri.lastIndexOf('/') + 1);
    }
    return OEntityIds.parse(uri);
  }

  // --- function imports

  private Response callFunction(Call call, EdmFunctionImport function, List<String> rest) throws IOException {
    if (!rest.isEmpty() && !(rest.size() == 1 && "$value".equals(rest.get(0)))) {
      throw new NotFoundException("Resource not found for the segment '" + rest.get(0) + "'");
    }
    QueryInfo query = queryInfo(call);
    Map<String, OFunctionParameter> params = functionParameters(call, function, query);
    BaseResponse response = producer.callFunction(context(call), function, params, query);
    if (response == null) {
      return noContent();
    }
    return writeResponse(call, response);
  }

  /** Parameters from the query (OData literals) and, for a POST, from the JSON body (one member each). */
  private Map<String, OFunctionParameter> functionParameters(Call call, EdmFunctionImport function, QueryInfo query) throws IOException {
    Map<String, OFunctionParameter> params = new HashMap<String, OFunctionParameter>();
    JsonNode body = null;
    if (call.body != null && call.body.length > 0) {
      String text = new String(call.body, charset(call)).trim();
      if (text.startsWith("{")) {
        body = JSON.readTree(text);
        if (body.has("d") && body.size() == 1) {
          body = body.get("d");
        }
      }
    }
    for (EdmFunctionParameter parameter : function.getParameters()) {
      String name = parameter.getName();
      if (body != null && body.has(name)) {
        JsonNode value = body.get(name);
        if (!value.isNull()) {
          params.put(name, OFunctionParameters.create(name, fromJson(parameter.getType(), value)));
        }
        continue;
      }
      String value = query.customOptions.get(name);
      if (value != null) {
        params.put(name, fromLiteral(name, parameter.getType(), value));
      }
    }
    return params;
  }

  private OFunctionParameter fromLiteral(String name, EdmType type, String value) {
    if (type instanceof EdmEnumType) {
      return OFunctionParameters.create(name, enumValue((EdmEnumType) type, unquote(value)));
    }
    if (type instanceof EdmSimpleType) {
      try {
        return OFunctionParameters.parse(name, type, value);
      } catch (RuntimeException e) {
        // not an OData literal (e.g. a string without quotes): take the text as it is
        return OFunctionParameters.create(name, OSimpleObjects.parse((EdmSimpleType<?>) type, unquote(value)));
      }
    }
    if (type instanceof EdmComplexType || type instanceof EdmCollectionType) {
      return OFunctionParameters.create(name, parseObject(type, value));
    }
    throw new BadRequestException("parameter " + name + " of type " + type.getFullyQualifiedTypeName() + " can't be read from the query");
  }

  private OObject fromJson(EdmType type, JsonNode value) {
    if (type instanceof EdmEnumType) {
      return enumValue((EdmEnumType) type, value.asText());
    }
    if (type instanceof EdmSimpleType) {
      return OSimpleObjects.parse((EdmSimpleType<?>) type, value.asText());
    }
    if (type instanceof EdmEntityType) {
      EdmEntitySet set = producer.getMetadata().getEdmEntitySet((EdmEntityType) type);
      FormatParser<Entry> parser = FormatParserFactory.getParser(Entry.class, FormatType.JSON_LITE,
          new Settings(ODataVersion.V3, producer.getMetadata(), set.getName(), null, false));
      return parser.parse(new StringReader(value.toString())).getEntity();
    }
    return parseObject(type, value.toString());
  }

  @SuppressWarnings("unchecked")
  private OObject parseObject(EdmType type, String json) {
    Class<?> target = type instanceof EdmCollectionType ? OCollection.class : OComplexObject.class;
    FormatParser<Object> parser = (FormatParser<Object>) FormatParserFactory.getParser(target, FormatType.JSON_LITE,
        new Settings(ODataVersion.V3, producer.getMetadata(), null, null, false, type));
    return (OObject) parser.parse(new StringReader(json));
  }

  /** An enum value by member name or value, held as the member's value (the domain ordinal). */
  private static OObject enumValue(EdmEnumType type, String text) {
    String name = text;
    int quote = name.indexOf('\'');
    if (quote >= 0) {
      name = unquote(name.substring(quote));
    }
    if (name.startsWith(type.getFullyQualifiedTypeName() + ".")) {
      name = name.substring(type.getFullyQualifiedTypeName().length() + 1);
    }
    EdmMember member = type.findMember(name);
    return OEnumObjects.create(type, member != null ? member.getValue() : name);
  }

  private static String unquote(String value) {
    String v = value.trim();
    return v.length() >= 2 && v.startsWith("'") && v.endsWith("'") ? v.substring(1, v.length() - 1).replace("''", "'") : v;
  }

  // --- writing

  /** Writes any producer response in the format the request asks for. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  Response writeResponse(Call call, BaseResponse response) throws IOException {
    if (response instanceof StreamResponse) {
      StreamResponse stream = (StreamResponse) response;
      Response.ResponseBuilder builder = Response.ok(stream.getStream() == null ? new byte[0] : readAll(stream.getStream()),
          stream.getMediaType() == null ? MediaType.APPLICATION_OCTET_STREAM : stream.getMediaType())
          .header(ODataConstants.Headers.DATA_SERVICE_VERSION, DATA_SERVICE_VERSION);
      if (stream.getEntityTag() != null) {
        builder.header(HttpHeaders.ETAG, stream.getEntityTag());
      }
      return builder.build();
    } else if (response instanceof EntitiesResponse) {
      return write(call, EntitiesResponse.class, (EntitiesResponse) response, Status.OK);
    } else if (response instanceof EntityResponse) {
      if (((EntityResponse) response).getEntity() == null) {
        // e.g. a single-valued navigation property without a related entity
        return noContent();
      }
      return write(call, EntityResponse.class, (EntityResponse) response, Status.OK);
    } else if (response instanceof ComplexObjectResponse) {
      return write(call, ComplexObjectResponse.class, (ComplexObjectResponse) response, Status.OK);
    } else if (response instanceof CollectionResponse) {
      CollectionResponse<?> collection = (CollectionResponse<?>) response;
      if (collection.getCollection().getType() instanceof EdmEntityType) {
        List<OEntity> entities = new ArrayList<OEntity>();
        for (Object item : (OCollection) collection.getCollection()) {
          entities.add((OEntity) item);
        }
        return write(call, EntitiesResponse.class, Responses.entities(entities, collection.getEntitySet(),
            collection.getInlineCount(), collection.getSkipToken()), Status.OK);
      }
      return write(call, CollectionResponse.class, collection, Status.OK);
    } else if (response instanceof PropertyResponse) {
      if (((PropertyResponse) response).getProperty() == null) {
        return noContent();
      }
      return write(call, PropertyResponse.class, (PropertyResponse) response, Status.OK);
    } else if (response instanceof SimpleResponse) {
      return write(call, SimpleResponse.class, (SimpleResponse) response, Status.OK);
    }
    throw new IllegalStateException("Unknown response type " + response.getClass().getName());
  }

  <T> Response write(Call call, Class<T> type, T target, Status status) {
    FormatWriter<T> writer = FormatWriterFactory.getFormatWriter(type, call.headers.getAcceptableMediaTypes(),
        call.query("$format"), call.query("$callback"));
    StringWriter sw = new StringWriter();
    writer.write(call.uriInfo, sw, target);
    return Response.status(status).entity(sw.toString()).type(writer.getContentType())
        .header(ODataConstants.Headers.DATA_SERVICE_VERSION, DATA_SERVICE_VERSION).build();
  }

  private static Response ok(String entity, String contentType) {
    return Response.ok(entity, contentType).header(ODataConstants.Headers.DATA_SERVICE_VERSION, DATA_SERVICE_VERSION).build();
  }

  private static Response noContent() {
    return Response.noContent().header(ODataConstants.Headers.DATA_SERVICE_VERSION, DATA_SERVICE_VERSION).build();
  }

  // --- reading

  private QueryInfo queryInfo(Call call) {
    return new QueryInfo(
        OptionsQueryParser.parseInlineCount(call.query("$inlinecount")),
        OptionsQueryParser.parseTop(call.query("$top")),
        OptionsQueryParser.parseSkip(call.query("$skip")),
        OptionsQueryParser.parseFilter(call.query("$filter")),
        OptionsQueryParser.parseOrderBy(call.query("$orderby")),
        OptionsQueryParser.parseSkipToken(call.query("$skiptoken")),
        OptionsQueryParser.parseCustomOptions(call.uriInfo),
        OptionsQueryParser.parseExpand(call.query("$expand")),
        OptionsQueryParser.parseSelect(call.query("$select")));
  }

  private EntityQueryInfo entityQueryInfo(Call call) {
    return new EntityQueryInfo(
        OptionsQueryParser.parseFilter(call.query("$filter")),
        OptionsQueryParser.parseCustomOptions(call.uriInfo),
        OptionsQueryParser.parseExpand(call.query("$expand")),
        OptionsQueryParser.parseSelect(call.query("$select")));
  }

  /** The entity of the body; an addressed key (PUT, PATCH, MERGE) wins over the body's. */
  private OEntity readEntity(Call call, EdmEntitySet entitySet, OEntityKey key) throws IOException {
    MediaType contentType = call.headers.getMediaType();
    if (contentType == null) {
      contentType = MediaType.APPLICATION_JSON_TYPE;
    }
    ODataVersion version = InternalUtil.getDataServiceVersion(
        call.headers.getHeaderString(ODataConstants.Headers.DATA_SERVICE_VERSION));
    FormatParser<Entry> parser = FormatParserFactory.getParser(Entry.class, contentType,
        new Settings(version, producer.getMetadata(), entitySet.getName(), key, null, false));
    OEntity entity = parser.parse(new InputStreamReader(new ByteArrayInputStream(body(call)), charset(call))).getEntity();
    if (key != null && !key.equals(entity.getEntityKey())) {
      entity = OEntities.create(entitySet, entity.getEntityType(), key, entity.getProperties(), entity.getLinks());
    }
    return entity;
  }

  private static Charset charset(Call call) {
    MediaType type = call.headers.getMediaType();
    String charset = type == null ? null : type.getParameters().get("charset");
    return charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
  }

  private static byte[] body(Call call) {
    if (call.body == null) {
      throw new BadRequestException("the request has no body");
    }
    return call.body;
  }

  private EdmEntitySet targetSet(EdmEntitySet entitySet, String cast, String navSegment) {
    String navProp = navSegment.indexOf('(') > 0 ? navSegment.substring(0, navSegment.indexOf('(')) : navSegment;
    EdmEntityType type = cast == null ? entitySet.getType() : (EdmEntityType) producer.getMetadata().findEdmEntityType(cast);
    if (type.findNavigationProperty(navProp) == null) {
      throw new NotFoundException("Resource not found for the segment '" + navProp + "'");
    }
    return producer.getMetadata().getEdmEntitySet(type.findNavigationProperty(navProp).getToRole().getType());
  }

  private boolean isTypeName(String segment) {
    return segment.indexOf('.') > 0 && segment.indexOf('(') < 0
        && producer.getMetadata().findEdmEntityType(segment) instanceof EdmEntityType;
  }

  private static void requireMethod(Call call, String method) {
    if (!method.equals(call.method)) {
      throw new MethodNotAllowedException(call.method + " is not allowed for " + call.path);
    }
  }

  private static String join(List<String> segments) {
    return String.join("/", segments);
  }

  /** Percent-decoding of a path segment ('+' stays a plus). */
  static String decode(String segment) {
    return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  static byte[] readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InternalUtil.copyInputToOutput(in, out);
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
