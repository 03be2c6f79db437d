package com.calvelio.osa.example.server;

import com.calvelio.osa.example.library.Address;
import com.calvelio.osa.example.library.Book;
import com.calvelio.osa.example.library.Genre;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.annotations.MappedOperationSet;
import com.calvelio.osa.odata.commons.core.server.QueryHolder;
import com.calvelio.osa.odata.commons.core.server.ServiceOperations;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The function imports Books_*: one result kind each (entity, collection, primitive, enum, complex).
 */
@MappedOperationSet(name = "Books")
public class BookOperations implements ServiceOperations {

	private final LibraryData data;

	public BookOperations(LibraryData data) {
		this.data = data;
	}

	/** Books_Cheapest: an entity. */
	public Book cheapest(QueryHolder query) {
		return LibraryData.copy(data.books.values().stream().min(Comparator.comparing(Book::getPrice)).orElse(null));
	}

	/** Books_ByGenre?Genre=…: a collection of entities. */
	public EntityCollection<Book> byGenre(Genre genre, QueryHolder query) {
		return new EntityCollection<>(LibraryData.copies(byGenre(genre)));
	}

	/** Books_CountByGenre?Genre=…: a primitive. */
	public Integer countByGenre(Genre genre) {
		return byGenre(genre).size();
	}

	/** Books_TopGenre: an enum, the genre with the most books (the first one on a tie). */
	public Genre topGenre() {
		Genre top = null;
		for (Genre genre : Genre.values()) {
			if (top == null || byGenre(genre).size() > byGenre(top).size()) {
				top = genre;
			}
		}
		return top;
	}

	/** Books_AuthorAddress?BookId=…: a complex value, the address of the book's author. */
	public Address authorAddress(String bookId) {
		String authorId = data.bookAuthor.get(bookId);
		return authorId == null ? null : data.authors.get(authorId).getAddress();
	}

	private List<Book> byGenre(Genre genre) {
		return data.books.values().stream().filter(b -> b.getGenre() == genre).collect(Collectors.toList());
	}

}
