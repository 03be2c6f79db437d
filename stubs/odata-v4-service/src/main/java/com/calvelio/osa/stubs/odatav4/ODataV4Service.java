/*
 * Stand-in for an OData V4 service that the V4 client (009_client) calls: Olingo's server library
 * answering on 127.0.0.1 over an EDMX schema, with its data in memory (DataStore).
 */
package com.calvelio.osa.stubs.odatav4;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataHandler;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.core.MetadataParser;
import org.apache.olingo.server.core.SchemaBasedEdmProvider;

/**
 * Serves the schema's entity sets under http://127.0.0.1:port/odata/. The schema is read from
 * the class path; a reference "../../../x/y.xml" in it is read from "osa/x/y.xml", as the client's
 * EdmProvider does. Functions and actions are answered by the given {@link OperationHandler}.
 * Errors carry, besides code and message, an "@osa.fault" object when a fault type is mapped to
 * their status (see {@link #mapFault(int, String)}).
 */
public class ODataV4Service implements AutoCloseable {

	private static final String PATH = "/odata";

	/**
	 * Olingo's dispatcher refuses a return preference on media entities (their upload and their
	 * updates), which OData services accept; the stand-in hands the Prefer header of changing
	 * requests to its processor under this name instead.
	 */
	static final String CHANGE_PREFER = "X-Stub-Prefer";

	private final OData odata = OData.newInstance();

	private final ServiceMetadata serviceMetadata;

	private final DataStore store = new DataStore();

	private final InMemoryProcessor processor;

	private HttpServer server;

	public ODataV4Service(String schemaResource, OperationHandler operations) {
		ClassLoader loader = getClass().getClassLoader();
		try (InputStream schema = loader.getResourceAsStream(schemaResource)) {
			if (schema == null) {
				throw new IllegalArgumentException("Schema not found: " + schemaResource);
			}
			SchemaBasedEdmProvider provider = new MetadataParser().parseAnnotations(true)
					.referenceResolver((uri, xmlBase) -> loader.getResourceAsStream(uri.getPath().replace("../../..", "osa")))
					.buildEdmProvider(new InputStreamReader(schema, StandardCharsets.UTF_8));
			serviceMetadata = odata.createServiceMetadata(provider, provider.getReferences());
		} catch (IOException | XMLStreamException e) {
			throw new IllegalStateException("Schema cannot be read: " + schemaResource, e);
		}
		processor = new InMemoryProcessor(store, operations);
	}

	/**
	 * Errors with this status get an "@osa.fault" of the given type (e.g. 404 and
	 * "common.IdNotFoundFault"), with the error message as its Message.
	 */
	public ODataV4Service mapFault(int status, String faultType) {
		processor.mapFault(status, faultType);
		return this;
	}

	/**
	 * Listens on a free port of 127.0.0.1.
	 */
	public ODataV4Service start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PATH, this::handle);
		server.start();
		return this;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "/";
	}

	public DataStore getStore() {
		return store;
	}

	public ServiceMetadata getServiceMetadata() {
		return serviceMetadata;
	}

	@Override
	public void close() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String baseUri = "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
			String path = exchange.getRequestURI().getRawPath().substring(PATH.length());
			String query = exchange.getRequestURI().getRawQuery();

			ODataRequest request = new ODataRequest();
			request.setMethod(HttpMethod.valueOf(exchange.getRequestMethod()));
			boolean change = request.getMethod() != HttpMethod.GET;
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				boolean prefer = header.getKey().equalsIgnoreCase("Prefer");
				request.addHeader(change && prefer ? CHANGE_PREFER : header.getKey(), header.getValue());
			}
			request.setBody(exchange.getRequestBody());
			request.setRawBaseUri(baseUri);
			request.setRawODataPath(path);
			request.setRawQueryPath(query);
			request.setRawRequestUri(baseUri + path + (query == null ? "" : "?" + query));
			request.setProtocol(exchange.getProtocol());

			ODataHandler handler = odata.createRawHandler(serviceMetadata);
			handler.register(processor);
			ODataResponse response = handler.process(request);

			for (Map.Entry<String, List<String>> header : response.getAllHeaders().entrySet()) {
				exchange.getResponseHeaders().put(header.getKey(), header.getValue());
			}
			InputStream content = response.getContent();
			if (content == null && response.getODataContent() == null) {
				exchange.sendResponseHeaders(response.getStatusCode(), -1);
			} else {
				exchange.sendResponseHeaders(response.getStatusCode(), 0);
				try (OutputStream out = exchange.getResponseBody()) {
					if (content != null) {
						content.transferTo(out);
					} else {
						response.getODataContent().write(out);
					}
				}
			}
		} finally {
			exchange.close();
		}
	}

}
