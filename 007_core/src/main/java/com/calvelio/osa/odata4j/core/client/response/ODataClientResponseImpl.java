/*
 * Wraps an Apache HttpClient response for the odata4j consumer, reading the entity body into
 * memory once at construction so it can be handed out repeatedly. Headers are rebuilt from the
 * wrapped response on each getHeaders call, and getMediaType reads Content-Type from that map.
 */
package com.calvelio.osa.odata4j.core.client.response;

import com.calvelio.osa.commons.utils.HttpHeaders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.cxf.helpers.IOUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.odata4j.consumer.ODataClientResponse;
import org.odata4j.core.Throwables;
import org.odata4j.producer.resources.HeaderMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OData client response that buffers the entity payload of an HTTP response.
 */
public class ODataClientResponseImpl implements ODataClientResponse {

	/**
	 * Null when the response had no entity, and getEntityInputStream then returns null.
	 */
	private byte[] payload;
	private final HttpResponse httpResponse;

	private static final Logger LOG = LoggerFactory.getLogger(ODataClientResponseImpl.class);

	/**
	 * Reads the whole entity of the given response into memory.
	 *
	 * @param httpResponse a {@link org.apache.http.HttpResponse} object.
	 */
	public ODataClientResponseImpl(HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
		
		if (httpResponse.getEntity() != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				InputStream is = httpResponse.getEntity().getContent();
				// Reads the content stream to its end and closes it, so later reads are served
				// from payload only.
				IOUtils.copyAndCloseInput(is, bos);
				payload = bos.toByteArray();
			} catch (Exception e) {
				// A read failure is rethrown through Throwables.propagate, so no response object
				// is built.
				throw Throwables.propagate(e);
			} finally {
				try {
					bos.close();
				} catch (Exception e) {
					LOG.error("Failed to close stream for payload of response");
				}
			}
		}

		
	}

	/**
	 * Getting the payload.
	 *
	 * @return the payload
	 */
	public byte[] getPayload() {
		return payload;
	}

	/**
	 * Returns the underlying HTTP response.
	 *
	 * @return a {@link org.apache.http.HttpResponse} object.
	 */
	public HttpResponse getHttpResponse() {
		return httpResponse;
	}

	@Override
	/** {@inheritDoc} */
	public MultivaluedMap<String, String> getHeaders() {
		HeaderMap headers = new HeaderMap();
		for (Header header : httpResponse.getAllHeaders()) {
			// A repeated header name, e.g. two Set-Cookie lines, adds to the existing list rather
			// than replacing it.
			List<String> valueList = headers.containsKey(header.getName())
					? headers.get(header.getName()) : new ArrayList<String>();
			for (HeaderElement element : header.getElements()) {
				// One value per parsed element, so a header Accept: a, b yields two values.
				valueList.add(element.toString());
			}
			headers.put(header.getName(), valueList);
		}

		return (MultivaluedMap) headers;
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
	}

	/** {@inheritDoc} */
	@Override
	public InputStream getEntityInputStream() {
		// A fresh stream per call lets the body be read more than once.
		return payload != null ? new ByteArrayInputStream(payload) : null;
	}

	/** {@inheritDoc} */
	public MediaType getMediaType() {
		String contentType = HttpHeaders.getFirstIgnoreCase(getHeaders(), "Content-Type");
		return contentType != null ? MediaType.valueOf(contentType) : null;
	}



}
