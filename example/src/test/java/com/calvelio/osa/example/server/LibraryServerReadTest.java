/*
 * Read-only HTTP tests against the example server, relying on the helpers of ServerTestSupport:
 * get, send, url, KEY and start. The tests check the service document and metadata, queries with
 * paging, navigation and counts, function imports called the way the V3 client calls them, API key
 * and client whitelist checks, enum writing in Atom, the two forms of the Permissions header, JSON
 * errors and response headers. Their expected values follow from the sample data: five books, page
 * size 3, and author a1 with books b1, b2 and b5.
 */
package com.calvelio.osa.example.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelio.osa.commons.security.CompressedJsonMapPermissionsHandler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The V3 server jobs that leave the sample data as it is, over HTTP against the example server.
 */
class LibraryServerReadTest extends ServerTestSupport {

	@Test
	void serviceDocumentAndMetadata() {
		assertTrue(get("").body().contains("\"name\" : \"Covers\""));
		String metadata = get("$metadata").body();
		assertTrue(metadata.contains("<EntityType Name=\"EBook\" BaseType=\"library.Book\">"), metadata);
		assertTrue(metadata.contains("<EntityType Name=\"Cover\" m:HasStream=\"true\">"), metadata);
		assertTrue(metadata.contains("<FunctionImport Name=\"Books_ByGenre\" ReturnType=\"Collection(library.Book)\""), metadata);
	}

	@Test
	void queryEntitySet() {
		// Three books have a price above 9, so the count is 3 whatever $top and $skip are; sorted
		// by price descending, skipping 1 and taking 2 leaves Engines and Orbits.
		String page = get("Books?$filter=Price gt 9&$orderby=Price desc&$top=2&$skip=1&$inlinecount=allpages&$select=Title,Price").body();
		assertTrue(page.contains("\"odata.count\" : \"3\""), page);
		assertEquals(List.of("Engines", "Orbits"), values(page, "Title"));
		// $select=Title,Price keeps other properties such as Genre out of the page.
		assertFalse(page.contains("\"Genre\""), page);

		String expanded = get("Books('b1')?$expand=Author").body();
		assertTrue(expanded.contains("\"Author\" : {") && expanded.contains("\"Name\" : \"Ada\""), expanded);
		// The type cast segment returns only the EBook entities, which is b5 alone in the sample
		// data.
		assertEquals(List.of("b5"), values(get("Books/library.EBook").body(), "Id"));

		// a page holds 3 entities (odata.pagesize); the next one is reached through the skip token
		String first = get("Books").body();
		assertEquals(List.of("b1", "b2", "b3"), values(first, "Id"));
		// The regex captures the next link, whose skip token is the last key of the first page,
		// 'b3', URL-encoded as %27b3%27.
		Matcher next = Pattern.compile("\"odata.nextLink\" : \"([^\"]+)\"").matcher(first);
		assertTrue(next.find(), first);
		assertTrue(next.group(1).contains("$skiptoken=%27b3%27"), next.group(1));
		// The next link is absolute, so the url prefix is cut off because get expects a path under
		// the service root.
		assertEquals(List.of("b4", "b5"), values(get(next.group(1).substring(url.length())).body(), "Id"));
	}

	@Test
	void getByKeyNavigationAndCount() {
		assertEquals(List.of("Engines"), values(get("Books('b1')").body(), "Title"));
		assertEquals(List.of("Ada"), values(get("Books('b1')/Author").body(), "Name"));
		assertEquals(List.of("b1", "b2", "b5"), values(get("Authors('a1')/Books").body(), "Id"));
		// a1 has b1, b2 and b5, so $count returns the bare number 3.
		assertEquals("3", get("Authors('a1')/Books/$count").body());
		assertEquals("5", get("Books/$count").body());
	}

	@Test
	void functionImports() {
		// Genre is sent as its numeric value 2, and b5 is the cheapest of that genre's books b1,
		// b4 and b5.
		assertEquals(List.of("b5"), values(call("Books_Cheapest", "{\"Genre\":2}").body(), "Id"));
		String science = call("Books_ByGenre?$expand=Author&$select=Id,Author/Name", "{\"Genre\":2}").body();
		assertEquals(List.of("b1", "b4", "b5"), values(science, "Id"));
		// The expanded authors come back in book order, so Ada appears twice because she wrote
		// both b1 and b5.
		assertEquals(List.of("Ada", "Brendan", "Ada"), values(science, "Name"));
		assertTrue(call("Books_CountByGenre", "{\"Genre\":0}").body().contains("\"value\" : 1"));
		assertTrue(call("Books_GenreOf", "{\"BookId\":\"b1\"}").body().contains("\"value\" : 2"));
		String address = call("Books_AuthorAddress", "{\"BookId\":\"b3\"}").body();
		assertTrue(address.contains("\"odata.type\" : \"library.Address\"") && address.contains("\"City\" : \"Cork\""), address);
	}

	/** A function import called as the project's V3 client calls it: POST, one complex parameter "request". */
	private static HttpResponse<String> call(String function, String request) {
		// The arguments are wrapped as {"request":…}; for example, call("Books_GenreOf",
		// "{\"BookId\":\"b1\"}") posts {"request":{"BookId":"b1"}}.
		return send("POST", function, "application/json", "{\"request\":" + request + "}");
	}

	@Test
	void authFilterChecksApiKey() throws Exception {
		HttpClient http = HttpClient.newHttpClient();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + "Books/$count"));
		// A request without a key and one with an unknown header key both get 403. The known key
		// passed as the apikey query parameter gets 200.
		assertEquals(403, http.send(request.build(), BodyHandlers.ofString()).statusCode());
		assertEquals(403, http.send(request.copy().header("X-Osa-Apikey", "unknown").build(), BodyHandlers.ofString()).statusCode());
		assertEquals(200, http.send(HttpRequest.newBuilder(URI.create(url + "Books/$count?apikey=" + KEY)).build(), BodyHandlers.ofString()).statusCode());
	}

	@Test
	void whitelistPassesListedClientsOnly() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("security.whitelist.enabled", "true");
		settings.setProperty("security.whitelist.clients", "shop-app");
		// A second server starts with the whitelist enabled, and the finally block stops it even
		// when an assertion fails.
		Main whitelisted = start(settings);
		try {
			HttpClient http = HttpClient.newHttpClient();
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(whitelisted.getUrl() + "Books/$count"))
					.header("X-Osa-Apikey", "library-key");
			// A request without X-Osa-Client gets 403, the listed client shop-app gets 200, and an
			// unlisted client gets 403, even though all three carry an API key.
			assertEquals(403, http.send(request.build(), BodyHandlers.ofString()).statusCode());
			assertEquals(200, http.send(request.copy().header("X-Osa-Client", "shop-app").build(), BodyHandlers.ofString()).statusCode());
			assertEquals(403, http.send(request.copy().header("X-Osa-Client", "intruder").build(), BodyHandlers.ofString()).statusCode());
		} finally {
			whitelisted.stop();
		}
	}

	@Test
	void atomWritesEnumProperties() throws Exception {
		// no Accept header: Atom, the V3 default
		HttpClient http = HttpClient.newHttpClient();
		// %27 is an encoded quote, so both a single entity and the feed are checked for Genre
		// written as its number with its enum type.
		for (String path : List.of("Books(%27b1%27)", "Books")) {
			HttpResponse<String> atom = http.send(HttpRequest.newBuilder(URI.create(url + path)).header("X-Osa-Apikey", KEY).build(), BodyHandlers.ofString());
			assertEquals(200, atom.statusCode(), atom.body());
			assertTrue(atom.body().contains("<d:Genre m:type=\"library.Genre\">2</d:Genre>"), atom.body());
		}
	}

	@Test
	void permissionsHeaderIsReadInEitherForm() {
		// The same permission map is sent once in prefixed JSON form and once serialized by
		// CompressedJsonMapPermissionsHandler, and both reach the count of 5.
		assertEquals("5", send("GET", "Books/$count", null, null, "Permissions", "FJM {\"orders\":[\"read\"]}").body());
		String compressed = new CompressedJsonMapPermissionsHandler().serialize(Map.of("orders", List.of("read")));
		assertEquals("5", send("GET", "Books/$count", null, null, "Permissions", compressed).body());
	}

	@Test
	void errorsAreODataJson() {
		// An unknown key gives 404 with an OData JSON error body that carries code "404" and the
		// InvalidIdFault fault type.
		HttpResponse<String> response = get("Books('nope')");
		assertEquals(404, response.statusCode());
		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
		assertTrue(response.body().contains("\"odata.error\"") && response.body().contains("\"code\" : \"404\"")
				&& response.body().contains("\"faulttype\" : \"common.InvalidIdFault\""), response.body());

		// $links requests get 501 with NotImplementedFault.
		HttpResponse<String> notImplemented = get("Authors('a1')/$links/Books");
		assertEquals(501, notImplemented.statusCode());
		assertTrue(notImplemented.body().contains("\"faulttype\" : \"common.NotImplementedFault\""), notImplemented.body());
	}

	@Test
	void responseCarriesCorrelationAndInstanceId() {
		// The CorrelationId sent is echoed back unchanged, and both instance id headers are added
		// to the response.
		HttpResponse<String> response = send("GET", "Books/$count", null, null, "CorrelationId", "corr-42");
		assertEquals("corr-42", response.headers().firstValue("CorrelationId").orElse(null));
		assertTrue(response.headers().firstValue("InstanceId").isPresent());
		assertTrue(response.headers().firstValue("ClientInfo.InstanceId").isPresent());
	}

}
