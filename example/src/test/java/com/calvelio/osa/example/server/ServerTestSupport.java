package com.calvelio.osa.example.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the example server in-process on a free port for a test class, and sends it requests
 * with the test API key.
 */
abstract class ServerTestSupport {

	static final String KEY = "test-key";

	static Main server;

	static String url;

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@BeforeAll
	static void startServer() throws IOException {
		Properties settings = new Properties();
		settings.setProperty("security.apikey.init", KEY);
		server = start(settings);
		url = server.getUrl();
	}

	/** Starts an example server on a free port with the settings. */
	static Main start(Properties settings) throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			settings.setProperty("server.port", String.valueOf(socket.getLocalPort()));
		}
		return Main.start(settings);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** GET with the API key, JSON lite. */
	static HttpResponse<String> get(String path) {
		return send("GET", path, null, null);
	}

	/** A request with the API key; body and content type may be null. */
	static HttpResponse<String> send(String method, String path, String contentType, String body, String... headers) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path.replace(" ", "%20").replace("'", "%27")))
				.header("X-Osa-Apikey", KEY).header("Accept", "application/json")
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		if (headers.length > 0) {
			request.headers(headers);
		}
		try {
			return HTTP.send(request.build(), BodyHandlers.ofString());
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The values of a property, in order, from a JSON lite body. */
	static List<String> values(String json, String property) {
		List<String> values = new ArrayList<>();
		Matcher matcher = Pattern.compile("\"" + property + "\" : \"?([^\",}]*)\"?").matcher(json);
		while (matcher.find()) {
			values.add(matcher.group(1).trim());
		}
		return values;
	}

}
