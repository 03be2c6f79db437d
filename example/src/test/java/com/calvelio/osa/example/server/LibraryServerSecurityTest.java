/*
 * Starts the example server once for the class with token validation on, on a free port, with an
 * RSA keystore made by the JDK's keytool in a temporary directory. jwt builds signed tokens for
 * one fixed user with chosen authorities. status sends a request carrying the API key plus any
 * extra headers and returns only the status code. Together they check which tokens pass the server
 * and which are refused.
 */
package com.calvelio.osa.example.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvelio.osa.common.soap.api.types.SecurityToken;
import com.calvelio.osa.commons.security.JsonTokenHandler;
import com.calvelio.osa.commons.security.SecurityTokenFactory;
import com.calvelio.osa.commons.security.SecurityTokenHandler;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Request security tokens over HTTP: the example server started with token validation on and a
 * keystore made here; its own JSON token handler makes the tokens.
 */
class LibraryServerSecurityTest {

	/**
	 * Seeded into the server as security.apikey.init and sent in X-Osa-Apikey on every request, so
	 * the API key check is met each time.
	 */
	private static final String KEY = "test-key";

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@TempDir
	static Path dir;

	static Main server;

	@BeforeAll
	static void startServer() throws Exception {
		Path keystore = dir.resolve("library.jks");
		// keytool writes a 2048-bit RSA key pair under alias osa into a JKS keystore. Asserting a
		// zero exit code stops setup before the server is pointed at a keystore that was never
		// written.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", keystore.toString(), "-storetype", "JKS", "-storepass", "password",
				"-keypass", "password", "-alias", "osa", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=library",
				"-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		Properties settings = new Properties();
		// Binding port 0 takes a free port from the OS. The socket closes at the end of the block,
		// so the server can bind that same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			settings.setProperty("server.port", String.valueOf(socket.getLocalPort()));
		}
		settings.setProperty("security.apikey.init", KEY);
		settings.setProperty("security.token.validation.enabled", "true");
		settings.setProperty("security.keystore.file", keystore.toString());
		server = Main.start(settings);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** A JWT for alice with the given authorities. */
	static String jwt(String... authorities) {
		// The handler is looked up from the token itself, then each authority is added in turn.
		// With no arguments the token carries no authority.
		SecurityToken token = SecurityTokenFactory.createSecurityToken("alice", "ticket", JsonTokenHandler.class);
		SecurityTokenHandler handler = SecurityTokenFactory.getHandler(token);
		for (String authority : authorities) {
			handler.addAuthority(token, authority);
		}
		return handler.getSerializedToken(token);
	}

	static int status(String method, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.getUrl() + path.replace("'", "%27")))
				.header("X-Osa-Apikey", KEY).header("Accept", "application/json").header("Content-Type", "application/json")
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		// HttpRequest.Builder.headers refuses an empty array, so extra name/value pairs are
		// applied only when some are given.
		if (headers.length > 0) {
			request.headers(headers);
		}
		return HTTP.send(request.build(), BodyHandlers.ofString()).statusCode();
	}

	@Test
	void authFilterPassesValidTokensAndRefusesOthers() throws Exception {
		String jwt = jwt();
		assertEquals(200, status("GET", "Authors", null, "Authorization", "Bearer " + jwt));
		// Decoding the JWT and encoding it again gives the token in the form read from the
		// SecurityToken header, a second route that is also answered 200.
		String encoded = new String(SecurityTokenFactory.encodeSecurityToken(SecurityTokenFactory.decodeSecurityToken(jwt)),
				StandardCharsets.UTF_8);
		assertEquals(200, status("GET", "Authors", null, "SecurityToken", encoded));

		// The middle segment is URL-decoded, its user name changed, and re-encoded without
		// padding. It is then joined with the untouched first and last segments, so the signature
		// no longer matches the payload and the request gets 403.
		String[] parts = jwt.split("\\.");
		String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).replace("alice", "mallory");
		String tampered = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
				+ "." + parts[2];
		assertEquals(403, status("GET", "Authors", null, "Authorization", "Bearer " + tampered));
		// The API key alone, with no token, is also refused with 403.
		assertEquals(403, status("GET", "Authors", null));
	}

	@Test
	void securedPutIsGrantedByTheTokensAuthority() throws Exception {
		String author = "{\"odata.type\":\"library.Author\",\"Id\":\"a1\",\"Name\":\"Ada\"}";
		// The same PUT fails with a library.reader token and succeeds with library.admin, so the
		// authority inside the token decides the write, not only its validity.
		assertEquals(403, status("PUT", "Authors('a1')", author, "Authorization", "Bearer " + jwt("library.reader")));
		assertEquals(204, status("PUT", "Authors('a1')", author, "Authorization", "Bearer " + jwt("library.admin")));
	}

}
