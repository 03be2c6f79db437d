package com.calvelio.osa.example.server;

import com.calvelio.osa.example.library.Address;
import com.calvelio.osa.example.library.Book;
import com.calvelio.osa.example.library.BookRequest;
import com.calvelio.osa.example.library.BooksByGenreRequest;
import com.calvelio.osa.example.library.Genre;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.annotations.MappedOperationSet;
import com.calvelio.osa.odata.commons.core.server.QueryHolder;
import com.calvelio.osa.odata.commons.core.server.ServiceOperations;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The function imports Books_*: one result kind each (entity, collection, primitive, enum, complex). Each
 * takes one complex parameter "request", as the project's V3 client sends it.
 */
@MappedOperationSet(name = "Books")
public class BookOperations implements ServiceOperations {

	private final LibraryData data;

	public BookOperations(LibraryData data) {
		this.data = data;
	}

	/** Books_Cheapest: an entity, the cheapest book of the request's genre. */
	public Book cheapest(BooksByGenreRequest request, QueryHolder query) {
		return LibraryData.copy(byGenre(request.getGenre()).stream().min(Comparator.comparing(Book::getPrice, Comparator.nullsLast(Comparator.naturalOrder()))).orElse(null));
	}

	/** Books_ByGenre: a collection of entities, the books of the request's genre. */
	public EntityCollection<Book> byGenre(BooksByGenreRequest request, QueryHolder query) {
		return new EntityCollection<>(LibraryData.copies(byGenre(request.getGenre())));
	}

	/** Books_CountByGenre: a primitive, the number of books of the request's genre. */
	public Integer countByGenre(BooksByGenreRequest request) {
		return byGenre(request.getGenre()).size();
	}

	/** Books_GenreOf: an enum, the genre of the request's book. */
	public Genre genreOf(BookRequest request) {
		Book book = data.books.get(request.getBookId());
		return book == null ? null : book.getGenre();
	}

	/** Books_AuthorAddress: a complex value, the address of the request's book's author. */
	public Address authorAddress(BookRequest request) {
		String authorId = data.bookAuthor.get(request.getBookId());
		return authorId == null ? null : data.authors.get(authorId).getAddress();
	}

	private List<Book> byGenre(Genre genre) {
		return data.books.values().stream().filter(b -> b.getGenre() == genre).collect(Collectors.toList());
	}

}
