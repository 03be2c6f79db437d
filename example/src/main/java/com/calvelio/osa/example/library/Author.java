/*
 * Entity of the library namespace in the Authors set, with a name, an Address complex value and a
 * to-many Books navigation. It reports its data to AbstractEntity through three hooks:
 * getODataTypeAttributes gives id, name and address, getNavigationCollectionAttributes gives the
 * collection metadata of Books, and getNavigationAttributes gives the books themselves.
 */
package com.calvelio.osa.example.library;

import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.CollectionMetadata;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.EntityMetadata;
import com.calvelio.osa.odata.commons.core.annotations.LinkedEntitySet;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * library.Author in the entity set Authors.
 */
@MappedNamespace(name = "library")
@LinkedEntitySet(name = "Authors")
public class Author extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	public static final String Name = "Name";
	public static final String Address = "Address";
	public static final String Books = "Books";

	/** The attributes a client sends, by kind. */
	public static final EntityMetadata _OSA_ENTITY_METADATA = new EntityMetadata() {

		// Only Name counts as simple here; Id is not listed, though getODataTypeAttributes reports
		// it.
		public List<String> getSimpleAttributes() {
			return Arrays.asList(Name);
		}

		// Author has no enum properties, so this list is empty.
		public List<String> getEnumAttributes() {
			return Arrays.asList();
		}

		public List<String> getComplexTypeAttributes() {
			return Arrays.asList(Address);
		}

		public List<String> getNavigationAttributes() {
			return Arrays.asList(Books);
		}
	};

	private String id;

	private String name;

	private Address address;

	private EntityCollection<Book> books;

	/**
	 * One CollectionMetadata is created per Author and the same instance is put into every map
	 * getNavigationCollectionAttributes builds.
	 */
	private final CollectionMetadata booksMetadata = new CollectionMetadata();

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public EntityCollection<Book> getBooks() {
		return books;
	}

	public void setBooks(EntityCollection<Book> books) {
		this.books = books;
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<>();
		// Id is not declared in this class, so it comes from the superclass or an interface.
		attributes.put(Id, id);
		attributes.put(Name, name);
		// Here Address is the String constant, not the class, because in an expression a field
		// name hides a type of the same name.
		attributes.put(Address, address);
		return attributes;
	}

	@Override
	protected Map<String, CollectionMetadata> getNavigationCollectionAttributes() {
		// A HashMap keeps no order, which does not matter for its single Books entry.
		Map<String, CollectionMetadata> attributes = new HashMap<>();
		attributes.put(Books, booksMetadata);
		return attributes;
	}

	@Override
	protected Map<String, Object> getNavigationAttributes() {
		Map<String, Object> attributes = new HashMap<>();
		// When setBooks was never called, the map holds Books mapped to null, which a HashMap
		// allows.
		attributes.put(Books, books);
		return attributes;
	}

}
