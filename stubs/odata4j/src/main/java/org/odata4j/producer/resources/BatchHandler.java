// Stand-in for the odata4j fork's $batch processing: reads a multipart/mixed $batch body (single
// operations and change sets of application/http parts), runs each operation through the root
// resource with the part's headers and a batch UriInfo, and writes the multipart/mixed answer. A
// change set runs between the producer's change-set boundary hooks; when one of its operations fails,
// the change set is rolled back and answered by that operation's error alone.
package org.odata4j.producer.resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Providers;

import org.odata4j.core.ODataBatchUriInfo;
import org.odata4j.core.ODataConstants;
import org.odata4j.exceptions.BadRequestException;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.producer.ODataProducer;

class BatchHandler {

  private static final String CRLF = "\r\n";

  private final ODataRootResource resource;

  BatchHandler(ODataRootResource resource) {
    this.resource = resource;
  }

  Response process(ODataRootResource.Call batch) throws IOException {
    String boundary = boundary(batch.headers.getMediaType());
    String body = new String(batch.body == null ? new byte[0] : batch.body, StandardCharsets.ISO_8859_1);
    List<UnitPart> parts = parseParts(body, boundary);
    ODataProducer producer = resource.getProducer();

    String responseBoundary = "batchresponse_" + UUID.randomUUID();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (UnitPart part : parts) {
      ascii(out, "--" + responseBoundary + CRLF);
      if (!part.isChangeSet()) {
        writeHttpPart(out, execute(operation(batch, part)));
        continue;
      }
      List<Response> responses = new ArrayList<Response>();
      Response failed = null;
      producer.beginChangeSetBoundary();
      for (UnitPart operation : part.getParts()) {
        Response response = execute(operation(batch, operation));
        if (response.getStatus() >= 400) {
          failed = response;
          break;
        }
        responses.add(response);
      }
      if (failed != null) {
        producer.rollbackChangeSetBoundary();
        writeHttpPart(out, failed);
        continue;
      }
      producer.commitChangeSetBoundary();
      String changeSetBoundary = "changesetresponse_" + UUID.randomUUID();
      ascii(out, HttpHeaders.CONTENT_TYPE + ": multipart/mixed; boundary=" + changeSetBoundary + CRLF + CRLF);
      for (Response response : responses) {
        ascii(out, "--" + changeSetBoundary + CRLF);
        writeHttpPart(out, response);
      }
      ascii(out, "--" + changeSetBoundary + "--" + CRLF);
    }
    ascii(out, "--" + responseBoundary + "--" + CRLF);
    return Response.status(Response.Status.ACCEPTED)
        .type("multipart/mixed; boundary=" + responseBoundary)
        .header(ODataConstants.Headers.DATA_SERVICE_VERSION, ODataRootResource.DATA_SERVICE_VERSION)
        .entity(out.toByteArray())
        .build();
  }

  private Response execute(ODataRootResource.Call call) {
    try {
      return resource.dispatch(call);
    } catch (ODataProducerException e) {
      return resource.error(call, e);
    } catch (Exception e) {
      return error(e);
    }
  }

  /** The answer the registered exception mappers give (the caller's ExceptionProvider), else a plain 500. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private Response error(Exception e) {
    Providers providers = resource.getProviders();
    ExceptionMapper mapper = providers == null ? null : providers.getExceptionMapper(e.getClass());
    if (mapper != null) {
      Response response = mapper.toResponse(e);
      if (response != null) {
        return response;
      }
    }
    return Response.serverError().type(MediaType.TEXT_PLAIN).entity(String.valueOf(e.getMessage())).build();
  }

  // --- reading the request

  private static String boundary(MediaType type) {
    String boundary = type == null ? null : type.getParameters().get("boundary");
    if (boundary == null) {
      throw new BadRequestException("a $batch request needs a multipart/mixed content type with a boundary");
    }
    return boundary.startsWith("\"") && boundary.endsWith("\"") ? boundary.substring(1, boundary.length() - 1) : boundary;
  }

  /** The parts between the boundaries; a multipart/mixed part is a change set with its own parts. */
  private static List<UnitPart> parseParts(String body, String boundary) {
    List<UnitPart> parts = new ArrayList<UnitPart>();
    String delimiter = "--" + boundary;
    int index = body.indexOf(delimiter);
    while (index >= 0) {
      int start = index + delimiter.length();
      if (body.startsWith("--", start)) {
        break;
      }
      int next = body.indexOf(CRLF + delimiter, start);
      int nextLf = body.indexOf("\n" + delimiter, start);
      int end = next >= 0 ? next : nextLf >= 0 ? nextLf : body.length();
      String part = stripLeadingNewline(body.substring(start, end));
      String[] headAndContent = splitHead(part);
      HeaderMap mimeHeaders = parseHeaders(headAndContent[0]);
      String contentType = mimeHeaders.getFirst(HttpHeaders.CONTENT_TYPE);
      if (contentType != null && contentType.toLowerCase().startsWith("multipart/mixed")) {
        UnitPart changeSet = new UnitPart(true, headAndContent[1]);
        changeSet.setParts(parseParts(headAndContent[1], boundary(MediaType.valueOf(contentType))));
        parts.add(changeSet);
      } else {
        parts.add(new UnitPart(false, headAndContent[1]));
      }
      index = next >= 0 ? next + CRLF.length() : nextLf >= 0 ? nextLf + 1 : -1;
    }
    return parts;
  }

  /** One operation: its request line, headers and body, with the enclosing request's headers kept. */
  private ODataRootResource.Call operation(ODataRootResource.Call batch, UnitPart part) {
    String[] headAndBody = splitHead(part.getContent());
    String head = headAndBody[0];
    int lineEnd = head.indexOf('\n');
    String requestLine = (lineEnd < 0 ? head : head.substring(0, lineEnd)).trim();
    String[] request = requestLine.split(" ");
    if (request.length < 2) {
      throw new BadRequestException("bad request line in a $batch part: " + requestLine);
    }
    HeaderMap partHeaders = parseHeaders(lineEnd < 0 ? "" : head.substring(lineEnd + 1));
    if (partHeaders.getFirst(HttpHeaders.ACCEPT) == null && batch.headers.getHeaderString(HttpHeaders.ACCEPT) != null) {
      // a part without an Accept of its own answers in the format the $batch request accepts
      partHeaders.add(HttpHeaders.ACCEPT, batch.headers.getHeaderString(HttpHeaders.ACCEPT));
    }
    String method = request[0].toUpperCase();
    String tunnelled = partHeaders.getFirst(ODataConstants.Headers.X_HTTP_METHOD);
    if ("POST".equals(method) && tunnelled != null && !tunnelled.trim().isEmpty()) {
      method = tunnelled.trim().toUpperCase();
    }
    String base = batch.uriInfo.getBaseUri().toString();
    URI baseUri = URI.create(base.endsWith("/") ? base : base + "/");
    UriInfo uriInfo = new ODataBatchUriInfo(baseUri, URI.create(request[1]));
    String path = uriInfo.getPath(false);
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    String content = headAndBody[1];
    byte[] body = content.isEmpty() ? null : content.getBytes(StandardCharsets.ISO_8859_1);
    return new ODataRootResource.Call(method, path, uriInfo, new PartHttpHeaders(partHeaders), batch.requestHeaders,
        partHeaders, body);
  }

  private static String stripLeadingNewline(String s) {
    if (s.startsWith(CRLF)) {
      return s.substring(2);
    }
    return s.startsWith("\n") ? s.substring(1) : s;
  }

  /** [head, content] split at the first empty line. */
  private static String[] splitHead(String s) {
    int crlf = s.indexOf(CRLF + CRLF);
    int lf = s.indexOf("\n\n");
    if (crlf >= 0 && (lf < 0 || crlf <= lf)) {
      return new String[] { s.substring(0, crlf), s.substring(crlf + 4) };
    }
    if (lf >= 0) {
      return new String[] { s.substring(0, lf), s.substring(lf + 2) };
    }
    return new String[] { s, "" };
  }

  private static HeaderMap parseHeaders(String head) {
    HeaderMap headers = new HeaderMap();
    for (String line : head.split("\r?\n")) {
      int colon = line.indexOf(':');
      if (colon > 0) {
        headers.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      }
    }
    return headers;
  }

  // --- writing the answer

  private void writeHttpPart(ByteArrayOutputStream out, Response response) throws IOException {
    byte[] entity = entityBytes(response);
    ascii(out, HttpHeaders.CONTENT_TYPE + ": application/http" + CRLF);
    ascii(out, "Content-Transfer-Encoding: binary" + CRLF + CRLF);
    ascii(out, "HTTP/1.1 " + response.getStatus() + " " + response.getStatusInfo().getReasonPhrase() + CRLF);
    for (Map.Entry<String, List<Object>> header : response.getMetadata().entrySet()) {
      if (HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(header.getKey())) {
        continue;
      }
      for (Object value : header.getValue()) {
        ascii(out, header.getKey() + ": " + value + CRLF);
      }
    }
    ascii(out, HttpHeaders.CONTENT_LENGTH + ": " + entity.length + CRLF + CRLF);
    out.write(entity);
    ascii(out, CRLF);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private byte[] entityBytes(Response response) throws IOException {
    Object entity = response.getEntity();
    if (entity == null) {
      return new byte[0];
    } else if (entity instanceof byte[]) {
      return (byte[]) entity;
    } else if (entity instanceof String) {
      return ((String) entity).getBytes(StandardCharsets.UTF_8);
    } else if (entity instanceof InputStream) {
      return ODataRootResource.readAll((InputStream) entity);
    }
    MediaType type = response.getMediaType() == null ? MediaType.APPLICATION_JSON_TYPE : response.getMediaType();
    MessageBodyWriter writer = resource.getProviders().getMessageBodyWriter(entity.getClass(), entity.getClass(),
        new Annotation[0], type);
    if (writer == null) {
      return String.valueOf(entity).getBytes(StandardCharsets.UTF_8);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writer.writeTo(entity, entity.getClass(), entity.getClass(), new Annotation[0], type,
        new javax.ws.rs.core.MultivaluedHashMap<String, Object>(), out);
    return out.toByteArray();
  }

  private static void ascii(ByteArrayOutputStream out, String s) {
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    out.write(bytes, 0, bytes.length);
  }
}
