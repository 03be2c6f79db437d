/*
 * Exercises the V3 library client against the example server, starting a new server on a free port
 * for each test, so every test begins from the sample data. One LibraryClientFactory builds a
 * client for each test from the server's URL, and the API key goes into the client context before
 * any call. Tests cover queries, counts, writes, links, service operations, media streams, batches
 * and tracing, checking results against the seeded values.
 */
package com.calvelio.osa.example.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvelio.osa.example.library.Author;
import com.calvelio.osa.example.library.Book;
import com.calvelio.osa.example.library.Cover;
import com.calvelio.osa.example.library.EBook;
import com.calvelio.osa.example.library.Genre;
import com.calvelio.osa.example.server.Main;
import com.calvelio.osa.odata.commons.api.interceptors.ClientTracingInboundInterceptor;
import com.calvelio.osa.odata.commons.api.interceptors.ClientTracingOutboundInterceptor;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.client.UpdateMethod;
import com.calvelio.osa.odata.commons.core.client.request.ChangeSetRequest;
import com.calvelio.osa.odata.commons.core.client.response.BatchResponse;
import com.calvelio.osa.odata.commons.core.client.response.ChangeSetResponse;
import com.calvelio.osa.odata.commons.core.expression.Expression;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression;
import com.calvelio.osa.odata4j.client.DefaultConsumer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The V3 client jobs against the example server, started on a free port with its sample data:
 * authors a1 Ada (Dublin), a2 Brendan (Cork); books b1 Engines (Science, 12.50, a1), b2 Sonnets
 * (Poetry, 8.00, a1), b3 Harbour (Novel, 15.00, a2), b4 Orbits (Science, 9.50, a2), b5 Numbers (an
 * EBook, Science, 5.00, a1); cover c1.
 */
class LibraryClientTest {

	/**
	 * Built once for the class and reused to create each test's client.
	 */
	private static LibraryClientFactory factory;

	private Main server;

	private LibraryClient client;

	@BeforeAll
	static void factory() throws Exception {
		factory = new LibraryClientFactory();
	}

	@BeforeEach
	void start() throws IOException {
		Properties settings = new Properties();
		// Port 0 picks a free port; the socket closes before Main.start binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			settings.setProperty("server.port", Integer.toString(socket.getLocalPort()));
		}
		server = Main.start(settings);
		client = factory.create(server.getUrl());
		// Requests made through the client take their API key from the client context, which is
		// set here before any test call.
		Context.getClientContext().getRequestInfo().setApikey(List.of("library-key"));
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void queriesGetsAndCounts() {
		// Price gt 8 keeps Engines 12.50, Harbour 15.00 and Orbits 9.50, and drops Sonnets at
		// exactly 8.00 and Numbers at 5.00. Sorting titles descending gives Orbits, Harbour,
		// Engines, and inlineCount reports 3. The expanded author of Orbits is a2, Brendan.
		EntityCollection<Book> books = client.books().getEntities(new QueryBuilder.Builder(ODataVersion.V3).filter("Price gt 8")
				.orderBy(List.of(Expression.orderBy(OrderByExpression.Direction.DESCENDING, "Title")))
				.expand(Book.Author).inlineCount().build());
		assertEquals(List.of("Orbits", "Harbour", "Engines"), titles(books));
		assertEquals(3, books.getCount());
		assertEquals("Brendan", books.asList().get(0).getAuthor().getName());

		Author author = client.authors().getEntity("a2");
		assertEquals("Cork", author.getAddress().getCity());
		// The plain count includes the EBook, giving 5. Passing EBook.class narrows both the query
		// and the count to the derived type, which is only b5, with file size 2048.
		assertEquals(5, client.books().getCount());
		EntityCollection<EBook> ebooks = client.books().getEntities(EBook.class);
		assertEquals(List.of(2048L), ebooks.asList().stream().map(EBook::getFileSize).collect(Collectors.toList()));
		assertEquals(1, client.books().getCount(EBook.class));
	}

	@Test
	void builtConsumerSendsItsCustomHeaders() throws Exception {
		// This consumer is built directly from the factory's configuration and sends the API key
		// as a custom header instead of through the client context. It counts the same 5 books.
		DefaultConsumer consumer = DefaultConsumer.newBuilder(server.getUrl(), LibraryClientFactory.configuration(), ODataFormat.JSON_VERBOSE)
				.setCustomHeaders(Map.of("X-Osa-Apikey", "library-key")).build();
		assertEquals(5, consumer.getEntitiesCount("Books").execute());
	}

	@Test
	void createsUpdatesAndDeletes() {
		BookSet books = client.books();
		Book book = new Book();
		book.setId("b9");
		book.setTitle("Lighthouses");
		book.setGenre(Genre.Novel);
		book.setPrice(new BigDecimal("7.00"));
		// create returns the entity as stored, so the title is checked on the response.
		assertEquals("Lighthouses", books.create(book).getTitle());
		assertEquals(Genre.Novel, books.getEntity("b9").getGenre());

		// PUT replaces the whole entity, so the genre set to null is stored as null.
		book.setGenre(null);
		book.setPrice(new BigDecimal("6.50"));
		books.update(book, UpdateMethod.PUT);
		assertNull(books.getEntity("b9").getGenre());

		// The patch entity has only Id and Title set. The price of 6.50 from the PUT survives, so
		// PATCH leaves unsent properties alone.
		Book patch = new Book();
		patch.setId("b9");
		patch.setTitle("Lighthouses, revised");
		books.update(patch, UpdateMethod.PATCH);
		Book patched = books.getEntity("b9");
		assertEquals("Lighthouses, revised", patched.getTitle());
		assertEquals(new BigDecimal("6.50"), patched.getPrice());

		books.delete("b9");
		// After b9 is deleted the count is back to the seeded 5.
		assertEquals(5, books.getCount());
	}

	@Test
	void addsUpdatesAndDeletesLinks() {
		// addBook gives b1 to a2, setAuthor moves it back to a1, and removeBook takes it from a1
		// again. That leaves a1 with Sonnets and Numbers only.
		client.authors().addBook("a2", "b1");
		assertEquals(List.of("Engines", "Harbour", "Orbits"), titles(client.authors().loadBooks("a2")));
		client.books().setAuthor("b1", "a1");
		assertEquals("Ada", client.books().loadAuthor("b1").getName());
		client.authors().removeBook("a1", "b1");
		assertEquals(List.of("Sonnets", "Numbers"), titles(client.authors().loadBooks("a1")));
	}

	@Test
	void callsFunctionsOfEachResultKind() {
		// The calls return an entity, a collection, a count, an enum and a complex address. The
		// cheapest Science book is Numbers at 5.00, against 9.50 and 12.50. b3 is by a2, whose
		// city is Cork.
		LibraryOperations operations = client.operations();
		assertEquals("Numbers", operations.cheapest(Genre.Science).getTitle());
		assertEquals(List.of("Engines", "Orbits", "Numbers"), titles(operations.byGenre(Genre.Science)));
		assertEquals(1, operations.countByGenre(Genre.Poetry));
		assertEquals(Genre.Novel, operations.genreOf("b3"));
		assertEquals("Cork", operations.authorAddress("b3").getCity());
	}

	@Test
	void savesReadsAndUpdatesStreams() throws IOException {
		LibrarySet<Cover> covers = client.covers();
		Cover cover = new Cover();
		// The stream is saved together with a new cover, and the returned context's id equals the
		// id now set on the cover object.
		String id = covers.saveEntityAsStream(cover, stream("cover of Orbits")).getEntityId();
		assertEquals(id, cover.getId());
		assertEquals("cover of Orbits", text(covers.getStream(id)));
		covers.updateStream(id, stream("cover of Orbits, second edition"));
		assertEquals("cover of Orbits, second edition", text(covers.getStream(id)));
	}

	@Test
	void sendsBatchWithChangeSet() throws Exception {
		Author author = new Author();
		author.setId("a3");
		// The changeset holds the delete of b2 and the creation of a3. The batch holds the GET of
		// b1 and then the changeset, and the responses come back in that same order.
		ChangeSetRequest changeSet = client.getChangeSetRequest().addRequest(client.books().deleteEntityRequest("b2"))
				.addRequest(client.authors().createEntityRequest(author));
		List<BatchResponse> responses = client.getBatchRequest().addRequest(client.books().getEntityRequest("b1"))
				.addRequest(changeSet).execute();

		assertEquals("Engines", ((Book) responses.get(0).getResponseItem()).getTitle());
		List<BatchResponse> changes = ((ChangeSetResponse) responses.get(1).getResponseItem()).getResponseItems();
		// The changeset items answer 204 for the delete and 201 for the create. With b2 gone, the
		// count then drops to 4.
		assertEquals(List.of(204, 201), changes.stream().map(BatchResponse::getStatusCode).collect(Collectors.toList()));
		assertEquals("a3", ((Author) changes.get(1).getResponseItem()).getId());
		assertEquals(4, client.books().getCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	void filtersOnEnumAsTheClientWritesIt() throws Exception {
		// V3: $filter=GenreValue eq 1, the ordinal under the property name with the suffix "Value"
		QueryBuilder poetry = new QueryBuilder.Builder(ODataVersion.V3)
				.filter(Expression.eq(Expression.simpleProperty("Genre", true), Expression.enum_(Genre.Poetry))).build();
		// The same filter gives Sonnets whether sent alone or as a batch part; the batch item is
		// cast unchecked to a Book collection.
		assertEquals(List.of("Sonnets"), titles(client.books().getEntities(poetry)));
		List<BatchResponse> responses = client.getBatchRequest().addRequest(client.books().getEntitiesRequest(poetry)).execute();
		assertEquals(List.of("Sonnets"), titles((EntityCollection<Book>) responses.get(0).getResponseItem()));
	}

	@Test
	void sendsEachRequestWithItsOwnSpan() throws Exception {
		// Both interceptors share one tracer and domain name and are installed on a client of its
		// own, built from a new factory.
		MockTracer tracer = new MockTracer();
		ClientTracingOutboundInterceptor outbound = new ClientTracingOutboundInterceptor();
		outbound.setTracer(tracer);
		outbound.setDomainName("Default");
		ClientTracingInboundInterceptor inbound = new ClientTracingInboundInterceptor();
		inbound.setTracer(tracer);
		inbound.setDomainName("Default");
		LibraryClient traced = new LibraryClientFactory().create(server.getUrl());
		traced.getMessageInterceptorFactory().setOutboundInterceptors(Set.of(outbound));
		traced.getMessageInterceptorFactory().setInboundInterceptors(Set.of(inbound));

		traced.authors().getEntity("a2");
		// Each checked call gets its own QueryBuilder, because assertSentWith reads the trace
		// headers back from the builder that went out with that request.
		QueryBuilder count = new QueryBuilder.Builder(ODataVersion.V3).build();
		assertEquals(5, traced.books().getCount(count));
		QueryBuilder cover = new QueryBuilder.Builder(ODataVersion.V3).build();
		assertEquals("cover of Engines", text(traced.covers().getStream("c1", cover)));

		// The test takes finished spans 1 and 2 to be the count and the stream read, which come
		// after the getEntity call.
		assertSentWith(tracer.finishedSpans().get(1), count);
		assertSentWith(tracer.finishedSpans().get(2), cover);
	}

	/** The request went out with the span's own trace headers. */
	private static void assertSentWith(MockSpan span, QueryBuilder request) {
		// The span's trace and span ids, as decimal strings, must equal the traceid and spanid
		// custom headers left on the builder.
		assertEquals(String.valueOf(span.context().traceId()), request.getCustomHeaders().get("traceid"));
		assertEquals(String.valueOf(span.context().spanId()), request.getCustomHeaders().get("spanid"));
	}

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The stream is closed once it has been read in full.
	 */
	private static String text(MediaStreamWrapper media) throws IOException {
		try (InputStream in = media.getStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Titles come in the order the collection returns them, which the order checks rely on.
	 */
	private static List<String> titles(EntityCollection<? extends Book> books) {
		return books.asList().stream().map(Book::getTitle).collect(Collectors.toList());
	}

}
