/*
 * Serves authors from the shared LibraryData, while the author–book links live apart in
 * data.bookAuthor, keyed by book id with the author id as value. That map is also read by
 * BookRepository and BookOperations, so unlinking or removing an author here changes their
 * results. Queries and filters are ignored: getAll and getCount cover every author.
 */
package com.calvelio.osa.example.server;

import com.calvelio.osa.example.library.Author;
import com.calvelio.osa.example.library.Book;
import com.calvelio.osa.odata.commons.core.Delta;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.annotations.MappedEntitySet;
import com.calvelio.osa.odata.commons.core.annotations.SecuredPut;
import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.server.QueryHolder;
import com.calvelio.osa.odata.commons.core.server.repository.UpdatableRepository;

/**
 * Authors: filtering, ordering and paging are left to the producer. Replacing an author (PUT) needs the
 * authority "library.admin".
 */
@MappedEntitySet(name = "Authors")
@SecuredPut(authority = "library.admin")
public class AuthorRepository implements UpdatableRepository<Author, String> {

	private final LibraryData data;

	public AuthorRepository(LibraryData data) {
		this.data = data;
	}

	@Override
	public EntityCollection<Author> getAll(QueryHolder query) {
		return new EntityCollection<>(LibraryData.copies(data.authors.values()));
	}

	@Override
	public Author getOne(QueryHolder query, String id) {
		return LibraryData.copy(data.authors.get(id));
	}

	@Override
	public long getCount(CommonExpression filter) {
		return data.authors.size();
	}

	/** Books(…)/Author and $expand=Author. */
	public Author getAuthorByBook(QueryHolder query, String bookId) {
		return getOne(query, data.bookAuthor.get(bookId));
	}

	public Author getAuthorByBook(QueryHolder query, Book book) {
		return getAuthorByBook(query, book.getId());
	}

	@Override
	public void save(Author author) {
		author.setId(LibraryData.newId(author.getId()));
		data.authors.put(author.getId(), LibraryData.copy(author));
	}

	@Override
	public void remove(String id) {
		data.authors.remove(id);
		// Drops every link to this author while the books remain. For example, {b1→a1, b2→a1,
		// b3→a2} with id a1 becomes {b3→a2}.
		data.bookAuthor.values().removeIf(id::equals);
	}

	@Override
	public void patch(String id, Delta delta) {
		// Changes the stored author in place, not a copy.
		delta.copyChangedValuesTo(data.authors.get(id));
	}

	@Override
	public Author update(String id, Delta delta) {
		patch(id, delta);
		return getOne(null, id);
	}

	/** POST Authors(…)/$links/Books */
	public void addLinkToBooks(Object authorId, Object bookId) {
		// The map is keyed by book, so a book keeps one author and this put overwrites any earlier
		// link.
		data.bookAuthor.put((String) bookId, (String) authorId);
	}

	/** DELETE Authors(…)/$links/Books(…) */
	public void deleteLinkToBooks(Object authorId, Object bookId) {
		// The two-argument remove acts only if the book is linked to this very author; otherwise
		// nothing changes.
		data.bookAuthor.remove((String) bookId, (String) authorId);
	}

}
