/*
 * Declares the sample domain as nested types and registers it for the type mapper. TypeMap maps
 * each qualified OData name, the namespace library plus the simple class name, to the Java class
 * name. The entities extend a shared Entity base, and each carries a static EntityMetadata listing
 * its simple, enum, complex and navigation properties by OData name. EBook extends Book and lists
 * only the member it adds.
 */
package com.calvelio.osa.odata4j.core.library;

import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.CollectionMetadata;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.EntityMetadata;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataTypeMap;
import com.calvelio.osa.odata.commons.core.annotations.LinkedEntitySet;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sample domain of library.edmx, shaped as generated domain classes are (mapped namespace, linked
 * entity set, _OSA_ENTITY_METADATA), for 007's conversion tests.
 */
public final class Library {

	/**
	 * Never instantiated; only the nested types are used.
	 */
	private Library() {
	}

	public static class TypeMap extends ODataTypeMap {
		@Override
		public void init() {
			// Entity is not registered; only these five classes get an OData name.
			for (Class<?> type : new Class<?>[] { Genre.class, Address.class, Author.class, Book.class, EBook.class }) {
				// For EBook this puts the key library.EBook and the value
				// com.calvelio.osa.odata4j.core.library.Library$EBook, because getName gives the
				// binary name, with $ before a nested class.
				oDataTypeMap.put("library." + type.getSimpleName(), type.getName());
			}
		}
	}

	@MappedNamespace(name = "library")
	public enum Genre {
		/**
		 * Declaration order matters: Science has ordinal 2, the GenreValue the JSON lite test
		 * looks for.
		 */
		Novel, Poetry, Science
	}

	@MappedNamespace(name = "library")
	public static class Address extends ODataType {
		private String street;
		private String city;

		public String getStreet() { return street; }
		public void setStreet(String street) { this.street = street; }
		public String getCity() { return city; }
		public void setCity(String city) { this.city = city; }

		@Override
		protected Map<String, Object> getODataTypeAttributes() {
			// The keys are the OData property names, capitalized, not the Java field names.
			Map<String, Object> attributes = new HashMap<>();
			attributes.put("Street", street);
			attributes.put("City", city);
			return attributes;
		}
	}

	/** Id, the only member every entity shares; the generated classes declare it per type. */
	public abstract static class Entity extends AbstractEntity {
		private String id;

		@Override
		public String getId() { return id; }
		@Override
		public void setId(String id) { this.id = id; }

		/**
		 * None of the subclasses overrides these three methods, so each returns a fresh empty map
		 * for every entity.
		 */
		@Override
		protected Map<String, Object> getODataTypeAttributes() { return new HashMap<>(); }
		@Override
		protected Map<String, CollectionMetadata> getNavigationCollectionAttributes() { return new HashMap<>(); }
		@Override
		protected Map<String, Object> getNavigationAttributes() { return new HashMap<>(); }
	}

	@MappedNamespace(name = "library")
	@LinkedEntitySet(name = "Authors")
	public static class Author extends Entity {
		/**
		 * Address is listed as complex and Books as navigation; Id appears in none of the lists.
		 */
		public static EntityMetadata _OSA_ENTITY_METADATA = metadata(List.of("Name"), List.of(), List.of("Address"), List.of("Books"));
		private String name;
		private Address address;
		private EntityCollection<Book> books;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Address getAddress() { return address; }
		public void setAddress(Address address) { this.address = address; }
		public EntityCollection<Book> getBooks() { return books; }
		public void setBooks(EntityCollection<Book> books) { this.books = books; }
	}

	@MappedNamespace(name = "library")
	@LinkedEntitySet(name = "Books")
	public static class Book extends Entity {
		/**
		 * Genre goes in the enum list, not the simple one.
		 */
		public static EntityMetadata _OSA_ENTITY_METADATA = metadata(List.of("Title", "Price"), List.of("Genre"), List.of(), List.of("Author"));
		private String title;
		private Genre genre;
		private BigDecimal price;
		private Author author;

		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public Genre getGenre() { return genre; }
		public void setGenre(Genre genre) { this.genre = genre; }
		public BigDecimal getPrice() { return price; }
		public void setPrice(BigDecimal price) { this.price = price; }
		public Author getAuthor() { return author; }
		public void setAuthor(Author author) { this.author = author; }
	}

	@MappedNamespace(name = "library")
	public static class EBook extends Book {
		/**
		 * Only FileSize is listed; the Book members are not repeated here.
		 */
		public static EntityMetadata _OSA_ENTITY_METADATA = metadata(List.of("FileSize"), List.of(), List.of(), List.of());
		private Long fileSize;

		public Long getFileSize() { return fileSize; }
		public void setFileSize(Long fileSize) { this.fileSize = fileSize; }
	}

	/**
	 * Returns an anonymous EntityMetadata that hands back the given lists themselves. The callers
	 * pass List.of lists, which cannot be modified.
	 */
	private static EntityMetadata metadata(List<String> simple, List<String> enums, List<String> complex, List<String> navigation) {
		return new EntityMetadata() {
			public List<String> getSimpleAttributes() { return simple; }
			public List<String> getEnumAttributes() { return enums; }
			public List<String> getComplexTypeAttributes() { return complex; }
			public List<String> getNavigationAttributes() { return navigation; }
		};
	}
}
