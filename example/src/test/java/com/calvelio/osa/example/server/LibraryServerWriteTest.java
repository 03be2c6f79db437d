/*
 * Sends write requests over HTTP to the example server that ServerTestSupport starts once for the
 * class. Each change is checked by reading the entity back with get and picking property values
 * out of the JSON with values. The server keeps its data for the whole class.
 */
package com.calvelio.osa.example.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The V3 server jobs that change the sample data, over HTTP against the example server; each test
 * works on entities of its own.
 */
class LibraryServerWriteTest extends ServerTestSupport {

	/**
	 * Content type for request bodies; send already asks for JSON answers through Accept.
	 */
	private static final String JSON = "application/json";

	@Test
	void createReplacePatchMergeDelete() {
		// POST answers 201 and PUT 204. PUT sends every property again, while PATCH and MERGE send
		// only Name, and the City check after MERGE shows the unsent Cork is kept.
		assertEquals(201, send("POST", "Books", JSON, "{\"odata.type\":\"library.Book\",\"Id\":\"b6\",\"Title\":\"Rivers\",\"Genre\":0,\"Price\":\"7.25\"}").statusCode());
		assertEquals(List.of("Rivers"), values(get("Books('b6')").body(), "Title"));
		assertEquals(204, send("PUT", "Books('b6')", JSON, "{\"odata.type\":\"library.Book\",\"Id\":\"b6\",\"Title\":\"Rivers II\",\"Genre\":0,\"Price\":\"7.75\"}").statusCode());
		assertEquals(List.of("7.75"), values(get("Books('b6')").body(), "Price"));
		assertEquals(204, send("PATCH", "Authors('a2')", JSON, "{\"odata.type\":\"library.Author\",\"Name\":\"Bren\"}").statusCode());
		assertEquals(List.of("Bren"), values(get("Authors('a2')").body(), "Name"));
		assertEquals(204, send("MERGE", "Authors('a2')", JSON, "{\"odata.type\":\"library.Author\",\"Name\":\"Brendan M.\"}").statusCode());
		assertEquals(List.of("Brendan M."), values(get("Authors('a2')").body(), "Name"));
		assertEquals(List.of("Cork"), values(get("Authors('a2')").body(), "City"));
		// A null content type and body make send issue the DELETE with no body.
		assertEquals(204, send("DELETE", "Books('b6')", null, null).statusCode());
		assertEquals(404, get("Books('b6')").statusCode());
	}

	@Test
	void links() {
		// The author and book are created without checking their status; the link asserts below
		// fail if either is missing.
		send("POST", "Authors", JSON, "{\"odata.type\":\"library.Author\",\"Id\":\"al\",\"Name\":\"Lin\"}");
		send("POST", "Books", JSON, "{\"odata.type\":\"library.Book\",\"Id\":\"bl\",\"Title\":\"Links\",\"Genre\":0,\"Price\":\"20.00\"}");
		// A $links request names its target as an absolute URL built from the server base, here
		// adding book bl to author al's Books.
		assertEquals(204, send("POST", "Authors('al')/$links/Books", JSON, "{\"url\":\"" + url + "Books('bl')\"}").statusCode());
		assertEquals(List.of("Lin"), values(get("Books('bl')/Author").body(), "Name"));
		// PUT on the single-valued Author link moves bl to a2, after which a2's Books lists bl.
		assertEquals(204, send("PUT", "Books('bl')/$links/Author", JSON, "{\"url\":\"" + url + "Authors('a2')\"}").statusCode());
		assertTrue(values(get("Authors('a2')/Books").body(), "Id").contains("bl"));
		assertEquals(204, send("DELETE", "Authors('a2')/$links/Books('bl')", null, null).statusCode());
		assertFalse(values(get("Authors('a2')/Books").body(), "Id").contains("bl"));
		// Once the link is deleted, bl has no author, and the navigation answers 204 with no
		// content rather than 404.
		assertEquals(204, get("Books('bl')/Author").statusCode());
	}

	@Test
	void mediaResource() {
		// A text/plain POST to Covers creates a cover whose raw request body becomes its media
		// stream.
		HttpResponse<String> created = send("POST", "Covers", "text/plain", "front cover");
		assertEquals(201, created.statusCode());
		// Location holds the absolute URL of the new cover. Cutting off the base url leaves a
		// relative path, because get and send put url in front again.
		String cover = created.headers().firstValue("Location").orElseThrow().substring(url.length());
		assertEquals("front cover", get(cover + "/$value").body());
		assertEquals(204, send("PUT", cover + "/$value", "text/plain", "back cover").statusCode());
		HttpResponse<String> replaced = get(cover + "/$value");
		assertEquals("back cover", replaced.body());
		assertEquals("text/plain", replaced.headers().firstValue("Content-Type").orElse(null));
		// Deleting only $value leaves the cover entity readable with 200 while its stream answers
		// 404. Deleting the cover itself then removes the entity.
		assertEquals(204, send("DELETE", cover + "/$value", null, null).statusCode());
		assertEquals(200, get(cover).statusCode());
		assertEquals(404, get(cover + "/$value").statusCode());
		assertEquals(204, send("DELETE", cover, null, null).statusCode());
		assertEquals(404, get(cover).statusCode());
	}

	@Test
	void batchWithChangeSet() {
		// the GET part has no Accept of its own: it answers in the $batch request's (JSON)
		String body = String.join("\r\n", "--batch_1", "Content-Type: application/http", "Content-Transfer-Encoding: binary", "",
				"GET Books('b1') HTTP/1.1", "", "",
				"--batch_1", "Content-Type: multipart/mixed; boundary=changeset_1", "",
				"--changeset_1", "Content-Type: application/http", "Content-Transfer-Encoding: binary", "",
				"POST Books HTTP/1.1", "Content-Type: application/json", "Accept: application/json", "",
				"{\"odata.type\":\"library.Book\",\"Id\":\"b7\",\"Title\":\"Lanterns\",\"Genre\":1,\"Price\":\"40.00\"}",
				"--changeset_1", "Content-Type: application/http", "Content-Transfer-Encoding: binary", "",
				"MERGE Authors('a1') HTTP/1.1", "Content-Type: application/json", "",
				"{\"odata.type\":\"library.Author\",\"Name\":\"Ada L.\"}",
				"--changeset_1--", "", "--batch_1--", "");
		// The boundary in this Content-Type must match the --batch_1 delimiters in the body, whose
		// lines are joined with CRLF as multipart requires.
		HttpResponse<String> response = send("POST", "$batch", "multipart/mixed; boundary=batch_1", body);
		// The batch as a whole answers 202. The status of each part appears inside the multipart
		// body: 200 for the GET of b1, whose title is Engines, then 201 and 204 for the two
		// changeset parts.
		assertEquals(202, response.statusCode());
		assertTrue(response.body().contains("HTTP/1.1 200 OK") && response.body().contains("\"Title\" : \"Engines\""), response.body());
		assertTrue(response.body().contains("HTTP/1.1 201 Created") && response.body().contains("HTTP/1.1 204 No Content"), response.body());
		// Reading back afterwards shows that both changeset operations took effect.
		assertEquals(List.of("Lanterns"), values(get("Books('b7')").body(), "Title"));
		assertEquals(List.of("Ada L."), values(get("Authors('a1')").body(), "Name"));
	}

	@Test
	void securedRepositoryRefusesCallerWithoutAuthority() {
		// This class's server is started with only an API key and the request carries no security
		// token, so the write is refused with 401 and a NotAuthorizedFault body.
		HttpResponse<String> response = send("PUT", "Authors('a1')", JSON, "{\"odata.type\":\"library.Author\",\"Id\":\"a1\",\"Name\":\"Ada\"}");
		assertEquals(401, response.statusCode());
		assertTrue(response.body().contains("\"faulttype\" : \"common.NotAuthorizedFault\""), response.body());
	}

	@Test
	void interceptors() {
		// The book has no Title, so request validation refuses it with 400 and names the title
		// property. The 404 that follows shows nothing was stored.
		HttpResponse<String> invalid = send("POST", "Books", JSON, "{\"odata.type\":\"library.Book\",\"Id\":\"b9\",\"Genre\":0,\"Price\":\"1.00\"}");
		assertEquals(400, invalid.statusCode());
		assertTrue(invalid.body().contains("Server request validation error") && invalid.body().contains("Property: [title]"), invalid.body());
		assertEquals(404, get("Books('b9')").statusCode());
		// EntityMappingInterceptor: EBooks, a set the schema lacks, is read as Books/library.EBook
		assertEquals(List.of("b5"), values(get("EBooks").body(), "Id"));
	}

}
