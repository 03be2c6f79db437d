package com.calvelio.osa.example.v3;

import com.calvelio.osa.example.library.Address;
import com.calvelio.osa.example.library.Book;
import com.calvelio.osa.example.library.BookRequest;
import com.calvelio.osa.example.library.BooksByGenreRequest;
import com.calvelio.osa.example.library.Genre;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata4j.client.DefaultOperationSetImpl;
import com.calvelio.osa.odata4j.core.client.ConsumerFactory;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library service's function imports, as generated V3 client code has them: each sends its
 * arguments as one complex parameter "request", with POST.
 */
public class LibraryOperations extends DefaultOperationSetImpl {

	private static final Logger LOG = LoggerFactory.getLogger(LibraryOperations.class);

	public LibraryOperations(ConsumerFactory consumerFactory, OData4jConfiguration configuration) {
		super(consumerFactory, configuration);
	}

	/** Books_Cheapest: the cheapest book of a genre. */
	public Book cheapest(Genre genre) {
		return executeOperation(byGenreRequest(genre), null, Book.class, "Books_Cheapest");
	}

	/** Books_ByGenre: the books of a genre. */
	public EntityCollection<Book> byGenre(Genre genre) {
		return executeCollectionOperation(byGenreRequest(genre), null, Book.class, "Books_ByGenre");
	}

	/** Books_CountByGenre: the number of books of a genre. */
	public Integer countByGenre(Genre genre) {
		return executeOperation(byGenreRequest(genre), null, Integer.class, "Books_CountByGenre");
	}

	/** Books_GenreOf: the genre of a book. */
	public Genre genreOf(String bookId) {
		return executeOperation(bookRequest(bookId), null, Genre.class, "Books_GenreOf");
	}

	/** Books_AuthorAddress: the address of a book's author. */
	public Address authorAddress(String bookId) {
		return executeOperation(bookRequest(bookId), null, Address.class, "Books_AuthorAddress");
	}

	private static BooksByGenreRequest byGenreRequest(Genre genre) {
		BooksByGenreRequest request = new BooksByGenreRequest();
		request.setGenre(genre);
		return request;
	}

	private static BookRequest bookRequest(String bookId) {
		BookRequest request = new BookRequest();
		request.setBookId(bookId);
		return request;
	}

	@Override
	protected Logger getLog() {
		return LOG;
	}

}
