/*
 * Calls an OData function import and exposes the raw reply body as a stream, with a separate check
 * for whether a reply is inline content. Both constructors build the superclass first and then
 * reject a function name the metadata does not define. executeQueryAsStream and isStream both cast
 * the client's response to ODataClientResponseImpl.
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

@Deprecated
public class ConsumerFunctionStreamCallRequestWrapper<T> extends
		ConsumerFunctionCallRequest<OObject> implements BatchSupport{
	
	private Map<String, String> headers = new HashMap<>();

	@Deprecated
	public ConsumerFunctionStreamCallRequestWrapper(ODataClient client, String serviceRootUri,
			EdmDataServices metadata, String lastSegment) {
		super(client, serviceRootUri, metadata, lastSegment);
		// Fails with IllegalArgumentException naming the function import, so an unknown name is
		// caught when the request is built rather than when it is sent.
		if (metadata.findEdmFunctionImport(lastSegment) == null) {
			throw new IllegalArgumentException("No Function Import named '"
					+ lastSegment + "' defined");
		}
	}

	@Deprecated
	public ConsumerFunctionStreamCallRequestWrapper(ODataClient client, String serviceRootUri,
			EdmDataServices metadata, String lastSegment, String httpMethod) {
		super(client, serviceRootUri, metadata, lastSegment, httpMethod);
		if (metadata.findEdmFunctionImport(lastSegment) == null) {
			throw new IllegalArgumentException("No Function Import named '"
					+ lastSegment + "' defined");
		}
	}

	@Deprecated
	public InputStream executeQueryAsStream() {
		// The full payload bytes are wrapped in memory, so the whole reply is already held before
		// reading starts.
		ODataClientRequest request = this.buildFunctionRequest();
		ODataClientResponse response = getClient().callFunction(request);
		return new ByteArrayInputStream(
				((ODataClientResponseImpl) response).getPayload());
	}
	
	@Deprecated
	public Boolean isStream(ODataClientResponse response) {
		boolean isStream = false;
		HttpResponse httpResponse = ((ODataClientResponseImpl) response).getHttpResponse();
		final Header header = httpResponse.getFirstHeader("Content-Disposition");
		// Only an exact Content-Disposition value of inline counts. A missing header, or a value
		// such as inline; filename=x, gives false.
		if (header != null && "inline".equals(header.getValue())) {
			isStream = true;
		}
		return isStream;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
	
}
