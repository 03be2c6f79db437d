/*
 * Represents a book as an OData entity with a title, genre, price and one author link. The static
 * metadata sorts client-sent names by kind, and the two attribute methods hand the current field
 * values to the superclass under the same name constants. The author appears only in the
 * navigation map, never among the type attributes.
 */
package com.calvelio.osa.example.library;

import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.CollectionMetadata;
import com.calvelio.osa.odata.commons.core.EntityMetadata;
import com.calvelio.osa.odata.commons.core.annotations.LinkedEntitySet;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * library.Book in the entity set Books.
 */
@MappedNamespace(name = "library")
@LinkedEntitySet(name = "Books")
public class Book extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant is used as a key both in the metadata lists and in the attribute maps below,
	 * so changing its text changes the key in both places.
	 */
	public static final String Title = "Title";
	public static final String Genre = "Genre";
	public static final String Price = "Price";
	public static final String Author = "Author";

	/** The attributes a client sends, by kind. */
	public static final EntityMetadata _OSA_ENTITY_METADATA = new EntityMetadata() {

		public List<String> getSimpleAttributes() {
			return Arrays.asList(Title, Price);
		}

		public List<String> getEnumAttributes() {
			return Arrays.asList(Genre);
		}

		public List<String> getComplexTypeAttributes() {
			return Arrays.asList();
		}

		public List<String> getNavigationAttributes() {
			return Arrays.asList(Author);
		}
	};

	private String id;

	@NotNull
	private String title;

	private Genre genre;

	private BigDecimal price;

	private Author author;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Genre getGenre() {
		return genre;
	}

	public void setGenre(Genre genre) {
		this.genre = genre;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public Author getAuthor() {
		return author;
	}

	public void setAuthor(Author author) {
		this.author = author;
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		// A LinkedHashMap keeps the order Id, Title, Genre, Price. EBook.getODataTypeAttributes
		// calls this method and adds FileSize to the returned map, so it has to stay a fresh,
		// modifiable map.
		Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put(Id, id);
		attributes.put(Title, title);
		attributes.put(Genre, genre);
		attributes.put(Price, price);
		return attributes;
	}

	@Override
	protected Map<String, CollectionMetadata> getNavigationCollectionAttributes() {
		return new HashMap<>();
	}

	@Override
	protected Map<String, Object> getNavigationAttributes() {
		Map<String, Object> attributes = new HashMap<>();
		// Put even when author is null, so the Author key is always present.
		attributes.put(Author, author);
		return attributes;
	}

}
