/*
 * Runs an OData function-import call and returns the raw response body as an in-memory stream
 * rather than parsed objects. Query building and the call itself come from the inherited
 * ConsumerFunctionCallRequest: executeQueryAsStream asks it for the request, sends that through
 * the client's callFunction and wraps the payload bytes. Both constructors refuse a name that the
 * metadata does not list as a function import.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata4j.core.client.response.ODataClientResponseImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.odata4j.consumer.ConsumerFunctionCallRequest;
import org.odata4j.consumer.ODataClient;
import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.consumer.ODataClientResponse;
import org.odata4j.core.OObject;
import org.odata4j.edm.EdmDataServices;

/**
 * Wrapper class to wrap father's protected attributes.
 * This class represents an ODataConsumer request for a function.
 * In this case it is minimally shown to allow access to the returned object as an InputStream.
 *
 */
public class FunctionStreamRequestWrapper<T extends OObject> extends ConsumerFunctionCallRequest<OObject> implements BatchSupport {

  private Map<String, String> headers = new HashMap<String, String>();
  
  public FunctionStreamRequestWrapper(ODataClient client, String serviceRootUri, EdmDataServices metadata,
  String lastSegment) {
    super(client, serviceRootUri, metadata, lastSegment);
    // The lookup can only follow the super call, so the parent is already built by the time an
    // unknown name throws IllegalArgumentException.
    if (metadata.findEdmFunctionImport(lastSegment) == null)
        throw new IllegalArgumentException("No Function Import named '" + lastSegment + "' defined");
  }

  public FunctionStreamRequestWrapper(ODataClient client, String serviceRootUri, EdmDataServices metadata, String lastSegment,
                            String httpMethod) {
    super(client, serviceRootUri, metadata, lastSegment, httpMethod);
    if (metadata.findEdmFunctionImport(lastSegment) == null)
        throw new IllegalArgumentException("No Function Import named '" + lastSegment + "' defined");
  }

  public InputStream executeQueryAsStream() {
    ODataClientRequest request = this.buildFunctionRequest();
    ODataClientResponse response = this.getClient().callFunction(request);
    // The cast requires the client to return an ODataClientResponseImpl, otherwise a
    // ClassCastException is thrown; the payload arrives as a byte array that the stream reads from
    // memory.
    return new ByteArrayInputStream(((ODataClientResponseImpl) response).getPayload());
  }
  
  public Boolean isStream(ODataClientResponse response) {
    boolean isStream = false;
    HttpResponse httpResponse = ((ODataClientResponseImpl) response).getHttpResponse();
    Header header = httpResponse.getFirstHeader("Content-Disposition");
    // The match is exact and case-sensitive, so a value of inline; filename=a.txt gives false, and
    // a missing header also gives false.
    if (header != null && "inline".equals(header.getValue())) {
      isStream = true;
    }
    return isStream;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }
}
