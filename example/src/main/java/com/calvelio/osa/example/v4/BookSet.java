/*
 * Client side of the V4 Books set, adding the calls that set and read a book's single author
 * reference.
 */
package com.calvelio.osa.example.v4;

import com.calvelio.osa.example.library.Author;
import com.calvelio.osa.example.library.Book;
import com.calvelio.osa.olingo.core.client.ConsumerFactory;
import com.calvelio.osa.olingo.core.config.ODataOlingoConfiguration;

/**
 * The entity set Books, with the reference of a book to its author.
 */
public class BookSet extends LibrarySet<Book> {

	public BookSet(ConsumerFactory consumerFactory, ODataOlingoConfiguration configuration) {
		super(consumerFactory, configuration, Book.class);
	}

	public void setAuthor(String bookId, String authorId) {
		// Replaces the book's one Author reference with the author of that id from the "Authors"
		// set.
		updateGenericReference(bookId, authorId, "Authors", Book.Author);
	}

	public Author loadAuthor(String bookId) {
		// Unlike the V3 set, the generic call returns the Author type directly, so no cast is
		// needed.
		return loadGenericReference(bookId, Book.Author);
	}

}
