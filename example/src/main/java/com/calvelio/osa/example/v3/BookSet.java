/*
 * Client side of the V3 Books set, adding the calls that set and read a book's single author link.
 */
package com.calvelio.osa.example.v3;

import com.calvelio.osa.example.library.Author;
import com.calvelio.osa.example.library.Book;
import com.calvelio.osa.odata4j.core.client.ConsumerFactory;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

/**
 * The entity set Books, with the link of a book to its author.
 */
public class BookSet extends LibrarySet<Book> {

	public BookSet(ConsumerFactory consumerFactory, OData4jConfiguration configuration) {
		super(consumerFactory, configuration, Book.class);
	}

	public void setAuthor(String bookId, String authorId) {
		// updateLink sets the book's one Author link to the author id from the "Authors" set.
		updateLink(bookId, authorId, "Authors", Book.Author);
	}

	public Author loadAuthor(String bookId) {
		// loadLink returns an untyped entity, so it is cast to Author.
		return (Author) loadLink(Book.class, bookId, Book.Author);
	}

}
