/*
 * Runs the V4 library client against a V4ServiceStub that is started before each test and stopped
 * after it, passing the result of start to LibraryClient. Tests cover query options, writes,
 * references, a function and an action, media streams, delta tracking, typed faults, $select and
 * $search. They check results against the seeded authors and books, using an order-keeping titles
 * helper.
 */
package com.calvelio.osa.example.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvelio.osa.common.odata.api.IdNotFoundFault;
import com.calvelio.osa.example.library.Author;
import com.calvelio.osa.example.library.Book;
import com.calvelio.osa.example.library.Cover;
import com.calvelio.osa.example.library.Genre;
import com.calvelio.osa.odata.commons.api.exception.NotFoundException;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaStreamContext;
import com.calvelio.osa.odata.commons.core.TrackingChangesCollection;
import com.calvelio.osa.odata.commons.core.client.EntityContainer;
import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.client.UpdateMethod;
import com.calvelio.osa.odata.commons.core.expression.Expression;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression;
import com.calvelio.osa.odata.commons.core.expression.SearchBinaryImpl;
import com.calvelio.osa.odata.commons.core.expression.SearchExpression;
import com.calvelio.osa.odata.commons.core.expression.SearchOperator;
import com.calvelio.osa.odata.commons.core.expression.SearchTermImpl;
import com.calvelio.osa.odata.commons.core.expression.SearchUnaryImpl;
import com.calvelio.osa.olingo.core.client.request.ChangeSetRequestImpl;
import com.calvelio.osa.olingo.core.config.EdmProvider;
import com.calvelio.osa.stubs.odatav4.V4ServiceStub;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The V4 client jobs against the V4 service stand-in, which starts seeded with authors 1-3 and
 * books 1-4 (Emma and Persuasion by author 1, Leaves of Grass by 2, On the Origin of Species by 3).
 */
class LibraryClientTest {

	/**
	 * JUnit makes a new test instance per method by default, so each test gets its own service
	 * with freshly seeded books.
	 */
	private final V4ServiceStub service = new V4ServiceStub();

	private LibraryClient client;

	@BeforeEach
	void start() throws Exception {
		client = new LibraryClient(service.start());
	}

	@AfterEach
	void stop() {
		service.stop();
	}

	@Test
	void buildsEdmFromSchemaWithReference() {
		// The Edm is built from the client's schema, and it also resolves common.IdNotFoundFault
		// next to the library types.
		Edm edm = new EdmProvider(LibraryClient.SCHEMA).getEdm();
		assertEquals("Id", edm.getEntityType(new FullQualifiedName("library.Book")).getKeyPredicateNames().get(0));
		assertNotNull(edm.getEntityType(new FullQualifiedName("common.IdNotFoundFault")));
	}

	@Test
	void queriesGetsAndCounts() {
		// Price gt 8 keeps three of the four books, leaving out Leaves of Grass. With titles
		// sorted descending, On the Origin of Species sits at index 1, and its expanded author is
		// Charles Darwin.
		EntityCollection<Book> books = client.books().getEntities(new QueryBuilder.BuilderOData4().filter("Price gt 8")
				.orderBy(List.of(Expression.orderBy(OrderByExpression.Direction.DESCENDING, "Title")))
				.expand(Book.Author).inlineCount().build());
		assertEquals(List.of("Persuasion", "On the Origin of Species", "Emma"), titles(books));
		assertEquals(3, books.getCount());
		assertEquals("Charles Darwin", books.asList().get(1).getAuthor().getName());

		Author author = client.authors().getEntity("2");
		assertEquals("Walt Whitman", author.getName());
		assertEquals("Camden", author.getAddress().getCity());
		assertEquals(4, client.books().getCount());
	}

	@Test
	void changeSetRefusesACountWhenItIsAdded() {
		ChangeSetRequestImpl changeSet = new ChangeSetRequestImpl();
		// A count request may not join a changeset. The IllegalArgumentException comes as soon as
		// it is added, and the empty wrapped list shows nothing was kept.
		assertThrows(IllegalArgumentException.class, () -> changeSet.addRequest(client.books().getCountRequest()));
		assertEquals(List.of(), changeSet.getWrappedRequest());
	}

	@Test
	void createsUpdatesAndDeletes() {
		BookSet books = client.books();
		Book book = new Book();
		// No Id is set; later lines use book.getId(), relying on create to fill in the id the
		// service assigned.
		book.setTitle("Walden");
		book.setGenre(Genre.Science);
		Book created = books.create(book);
		assertEquals("Walden", created.getTitle());

		book.setPrice(new BigDecimal("5.25"));
		// update without a method carries the single price change, and reading back gives 5.25.
		books.update(book);
		assertEquals(new BigDecimal("5.25"), books.getEntity(book.getId()).getPrice());

		Book replacement = new Book();
		replacement.setId(book.getId());
		replacement.setTitle("Walden; or, Life in the Woods");
		// PUT with only Title set replaces the whole entity, so the earlier price comes back null.
		books.update(replacement, UpdateMethod.PUT);
		Book replaced = books.getEntity(book.getId());
		assertEquals("Walden; or, Life in the Woods", replaced.getTitle());
		assertEquals(null, replaced.getPrice());

		books.delete(book.getId());
		// Deleting the new book brings the count back to the seeded 4.
		assertEquals(4, books.getCount());
	}

	@Test
	void addsUpdatesDeletesAndLoadsReferences() {
		BookSet books = client.books();
		// setAuthor moves book 3 to author 1. addBook then gives book 1, Emma, to author 3, and
		// removeBook takes it away again.
		books.setAuthor("3", "1");
		assertEquals("Jane Austen", books.loadAuthor("3").getName());

		AuthorSet authors = client.authors();
		authors.addBook("3", "1");
		assertEquals(List.of("On the Origin of Species", "Emma"), titles(authors.loadBooks("3")));
		authors.removeBook("3", "1");
		assertEquals(List.of("On the Origin of Species"), titles(authors.loadBooks("3")));
	}

	@Test
	void callsFunctionAndAction() {
		LibraryOperations operations = client.operations();
		assertEquals(List.of("Emma", "Persuasion"), titles(operations.booksByGenre(Genre.Novel)));
		// raisePrices reports 4, and book 1 reads back at 10.45.
		assertEquals(4, operations.raisePrices(10));
		assertEquals(new BigDecimal("10.45"), client.books().getEntity("1").getPrice());
	}

	@Test
	void savesReadsUpdatesAndDeletesMediaStream() throws Exception {
		LibrarySet<Cover> covers = client.covers();
		Cover cover = new Cover();
		cover.setCaption("first edition");
		// The cover is created with its caption and its stream in one call. getEntityAsStream
		// returns the raw bytes, while getStream wraps them.
		MediaStreamContext saved = covers.saveEntityAsStream(cover, stream("front"));
		assertEquals(cover.getId(), saved.getEntityId());
		assertEquals("first edition", covers.getEntity(cover.getId()).getCaption());
		assertEquals("front", new String(covers.getEntityAsStream(cover.getId()).readAllBytes(), StandardCharsets.UTF_8));

		covers.updateStream(cover.getId(), stream("back"));
		assertEquals("back", new String(covers.getStream(cover.getId()).getStream().readAllBytes(), StandardCharsets.UTF_8));

		// After deleteStream, reading the stream throws NotFoundException.
		covers.deleteStream(cover.getId());
		assertThrows(NotFoundException.class, () -> covers.getEntityAsStream(cover.getId()));
	}

	@Test
	void followsDeltaLinkAfterChange() {
		BookSet books = client.books();
		// Asking for change tracking makes the response carry a delta link and token. After one
		// title change, the delta lists only that book and hands out a new token.
		EntityCollection<Book> all = books.getEntities(new QueryBuilder.BuilderOData4().setTrackChangesPref().build());
		assertNotNull(all.getDeltaLink());

		Book book = books.getEntity("2");
		book.setTitle("Persuasion (revised)");
		books.update(book);

		TrackingChangesCollection<Book> changes = books.getEntitiesTrackingChanges(all.getDeltaToken());
		assertEquals(List.of("Persuasion (revised)"), titles(changes));
		assertNotNull(changes.getTrackingChangesToken());
	}

	@Test
	void faultBecomesTypedException() {
		// An unknown key makes the client throw NotFoundException, and the service's fault inside
		// it is an IdNotFoundFault object.
		NotFoundException e = assertThrows(NotFoundException.class, () -> client.books().getEntity("99"));
		assertEquals(IdNotFoundFault.class, e.getFault().getClass());
	}

	@Test
	void selectsOnlyAskedProperties() {
		// With only Title and Price selected, Genre stays null on the returned book. The key in
		// the filter is written as a quoted string.
		Book book = client.books().getEntities(new QueryBuilder.BuilderOData4().select("Title").select("Price")
				.filter("Id eq '2'").build()).asList().get(0);
		assertEquals("Persuasion", book.getTitle());
		assertEquals(new BigDecimal("8.75"), book.getPrice());
		assertEquals(null, book.getGenre());
	}

	@Test
	void searchesStringProperties() {
		// The lowercase term still finds Persuasion. In the second query, Emma OR Grass matches
		// Emma and Leaves of Grass, and AND NOT Leaves drops the latter.
		assertEquals(List.of("Persuasion"), titles(client.books().getEntities(new QueryBuilder.BuilderOData4()
				.search(new SearchTermImpl("persuasion")).build())));
		SearchExpression emmaOrGrass = new SearchBinaryImpl(new SearchTermImpl("Emma"), SearchOperator.OR,
				new SearchTermImpl("Grass"));
		assertEquals(List.of("Emma"), titles(client.books().getEntities(new QueryBuilder.BuilderOData4().search(
				new SearchBinaryImpl(emmaOrGrass, SearchOperator.AND, new SearchUnaryImpl(SearchOperator.NOT,
						new SearchTermImpl("Leaves")))).build())));
	}

	@Test
	void countsDeltaOfChangedAndDeleted() {
		BookSet books = client.books();
		String token = books.getEntities(new QueryBuilder.BuilderOData4().setTrackChangesPref().build()).getDeltaToken();
		Book book = books.getEntity("2");
		book.setTitle("Persuasion (revised)");
		books.update(book);
		books.delete("3");
		// One update and one delete since the token was issued give a delta count of 2.
		assertEquals(2, books.getCountTrackingChanges(token));
	}

	@Test
	void bindsCreatedBookOnBothSides() {
		Book book = new Book();
		book.setTitle("Specimen Days");
		book.setGenre(Genre.Poetry);
		// The EntityContainer binds the new book to author 2 while it is created, so the book then
		// appears among author 2's books.
		client.books().create(new EntityContainer.Builder(book).addReference(Book.Author, "2").build());
		assertEquals(List.of("Leaves of Grass", "Specimen Days"), titles(client.authors().loadBooks("2")));
	}

	private static List<String> titles(EntityCollection<?> books) {
		// Each element is cast to Book, so the helper accepts any collection, a
		// TrackingChangesCollection included.
		return books.asList().stream().map(book -> ((Book) book).getTitle()).collect(Collectors.toList());
	}

	private static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

}
