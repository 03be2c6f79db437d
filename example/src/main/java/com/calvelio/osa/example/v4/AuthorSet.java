/*
 * Client side of the V4 Authors set, adding reference calls between an author and books through
 * the Books navigation property on top of the V4 LibrarySet.
 */
package com.calvelio.osa.example.v4;

import com.calvelio.osa.example.library.Author;
import com.calvelio.osa.example.library.Book;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.olingo.core.client.ConsumerFactory;
import com.calvelio.osa.olingo.core.config.ODataOlingoConfiguration;

/**
 * The entity set Authors, with the references of an author to its books.
 */
public class AuthorSet extends LibrarySet<Author> {

	public AuthorSet(ConsumerFactory consumerFactory, ODataOlingoConfiguration configuration) {
		super(consumerFactory, configuration, Author.class);
	}

	public void addBook(String authorId, String bookId) {
		// "Books" is the entity set of the referenced id, and Author.Books is the navigation
		// property.
		createGenericReference(authorId, bookId, "Books", Author.Books);
	}

	public void removeBook(String authorId, String bookId) {
		deleteGenericReference(authorId, bookId, "Books", Author.Books);
	}

	public EntityCollection<Book> loadBooks(String authorId) {
		// loadGenericReferences returns the linked books as an EntityCollection, typed here
		// without a cast.
		return loadGenericReferences(authorId, Author.Books);
	}

}
