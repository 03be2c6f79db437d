/*
 * Serves books, EBook instances included, from the one data.books map; the EBook methods pick them
 * out by runtime class. Author links live in data.bookAuthor, keyed by book id. save, remove and
 * setLinkToAuthor keep that map in step, and getBooksByAuthor reads it. Query and filter arguments
 * are ignored.
 */
package com.calvelio.osa.example.server;

import com.calvelio.osa.example.library.Author;
import com.calvelio.osa.example.library.Book;
import com.calvelio.osa.example.library.EBook;
import com.calvelio.osa.odata.commons.core.Delta;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.annotations.MappedEntitySet;
import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.server.QueryHolder;
import com.calvelio.osa.odata.commons.core.server.repository.UpdatableRepository;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Books, EBooks among them: filtering, ordering and paging are left to the producer.
 */
@MappedEntitySet(name = "Books")
public class BookRepository implements UpdatableRepository<Book, String> {

	private final LibraryData data;

	public BookRepository(LibraryData data) {
		this.data = data;
	}

	@Override
	public EntityCollection<Book> getAll(QueryHolder query) {
		return new EntityCollection<>(LibraryData.copies(data.books.values()));
	}

	/** Books/library.EBook */
	public EntityCollection<EBook> getAllEBook(QueryHolder query) {
		// isInstance keeps EBooks only: with b1 a Book and b2 an EBook, only b2 is returned.
		List<EBook> ebooks = data.books.values().stream().filter(EBook.class::isInstance).map(EBook.class::cast).collect(Collectors.toList());
		return new EntityCollection<>(LibraryData.copies(ebooks));
	}

	@Override
	public Book getOne(QueryHolder query, String id) {
		return LibraryData.copy(data.books.get(id));
	}

	/** Books('…')/library.EBook */
	public EBook getOneEBook(QueryHolder query, String id) {
		Book book = data.books.get(id);
		// Returns null both when no book has the id and when the book is a plain Book.
		return book instanceof EBook ? LibraryData.copy((EBook) book) : null;
	}

	@Override
	public long getCount(CommonExpression filter) {
		return data.books.size();
	}

	/** Books/library.EBook/$count */
	public long getCountEBook(CommonExpression filter) {
		return data.books.values().stream().filter(EBook.class::isInstance).count();
	}

	/** Authors('…')/Books */
	public EntityCollection<Book> getBooksByAuthor(QueryHolder query, String authorId) {
		// Books without a link get null from bookAuthor and fail the equals test; authorId itself
		// must not be null.
		List<Book> books = data.books.values().stream().filter(b -> authorId.equals(data.bookAuthor.get(b.getId()))).collect(Collectors.toList());
		return new EntityCollection<>(LibraryData.copies(books));
	}

	/** Authors?$expand=Books */
	public EntityCollection<Book> getBooksByAuthor(QueryHolder query, Author author) {
		return getBooksByAuthor(query, author.getId());
	}

	/** Authors('…')/Books/$count */
	public Long getBooksCountByAuthor(QueryHolder query, String authorId) {
		// Counts by building the full list, so it costs as much as the listing.
		return (long) getBooksByAuthor(query, authorId).asList().size();
	}

	@Override
	public void save(Book book) {
		// The id is fixed first so that the link below is keyed by the stored id.
		book.setId(LibraryData.newId(book.getId()));
		// A book saved without an author leaves any existing link for that id in place.
		if (book.getAuthor() != null) {
			data.bookAuthor.put(book.getId(), book.getAuthor().getId());
		}
		data.books.put(book.getId(), LibraryData.copy(book));
	}

	@Override
	public void remove(String id) {
		data.books.remove(id);
		// The link goes too, so no entry is left for a removed book.
		data.bookAuthor.remove(id);
	}

	@Override
	public void patch(String id, Delta delta) {
		delta.copyChangedValuesTo(data.books.get(id));
	}

	@Override
	public Book update(String id, Delta delta) {
		patch(id, delta);
		return getOne(null, id);
	}

	/** PUT Books('…')/$links/Author, and DELETE (author id null) */
	public void setLinkToAuthor(Object bookId, Object authorId) {
		if (authorId == null) {
			data.bookAuthor.remove((String) bookId);
		} else {
			data.bookAuthor.put((String) bookId, (String) authorId);
		}
	}

}
