/*
 * Client side of the Authors set for the V3 client, adding the link calls between an author and
 * books through the Books navigation property on top of the generic set behaviour of LibrarySet.
 */
package com.calvelio.osa.example.v3;

import com.calvelio.osa.example.library.Author;
import com.calvelio.osa.example.library.Book;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata4j.core.client.ConsumerFactory;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

/**
 * The entity set Authors, with the links of an author to its books.
 */
public class AuthorSet extends LibrarySet<Author> {

	public AuthorSet(ConsumerFactory consumerFactory, OData4jConfiguration configuration) {
		super(consumerFactory, configuration, Author.class);
	}

	public void addBook(String authorId, String bookId) {
		// "Books" is the entity set of the linked id; Author.Books names the navigation property.
		createLink(authorId, bookId, "Books", Author.Books);
	}

	public void removeBook(String authorId, String bookId) {
		deleteLink(authorId, bookId, "Books", Author.Books);
	}

	/**
	 * loadLinkList returns a collection that is not typed to Book, so the cast is unchecked; it
	 * relies on Books linking only to Book entities.
	 */
	@SuppressWarnings("unchecked")
	public EntityCollection<Book> loadBooks(String authorId) {
		return (EntityCollection<Book>) loadLinkList(Author.class, authorId, Author.Books);
	}

}
