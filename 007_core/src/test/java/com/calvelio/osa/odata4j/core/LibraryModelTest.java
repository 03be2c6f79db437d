/*
 * Builds one V3 metadata model from the sample EDMX and one type mapper, and all tests share them.
 * The tests check three things against them: the types, navigations and function import read from
 * the EDMX; a domain EBook converted to an OEntity and back; and the same EBook serialized to JSON
 * lite and read back. Two private helpers build the single sample book and check the fields a
 * round trip must keep.
 */
package com.calvelio.osa.odata4j.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelio.osa.odata.commons.core.DefaultODataTypeMapper;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata4j.core.config.OSAEdmGenerator;
import com.calvelio.osa.odata4j.core.library.Library.Address;
import com.calvelio.osa.odata4j.core.library.Library.Author;
import com.calvelio.osa.odata4j.core.library.Library.EBook;
import com.calvelio.osa.odata4j.core.library.Library.Genre;
import com.calvelio.osa.odata4j.core.library.Library.TypeMap;
import com.calvelio.osa.odata4j.core.utils.MessageConverterImpl;
import com.calvelio.osa.odata4j.core.utils.ODataTypeConverterImpl;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.odata4j.core.OEntity;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.producer.PropertyPathHelper;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The V3 model of the sample domain: library.edmx (which references types/library-types.edmx) read by
 * OSAEdmGenerator, and domain objects converted to OData objects and JSON lite and back.
 */
class LibraryModelTest {

	private static DefaultODataTypeMapper typeMapper;
	private static OSAEdmGenerator generator;

	@BeforeAll
	static void model() {
		// The Spring context exists only to build the mapper from TypeMap. It is closed at the end
		// of the try, while the mapper obtained from it stays in use.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(TypeMap.class,
				DefaultODataTypeMapper.class)) {
			typeMapper = context.getBean(DefaultODataTypeMapper.class);
		}
		// Reads library/library.edmx once; all three tests take their metadata from this
		// generator.
		generator = new OSAEdmGenerator("library/library.edmx", true, typeMapper);
	}

	@Test
	void edmxToModel() {
		EdmDataServices metadata = generator.getMetadata();
		EdmEntityType author = (EdmEntityType) metadata.findEdmEntityType("library.Author");
		EdmEntityType book = (EdmEntityType) metadata.findEdmEntityType("library.Book");
		EdmEntityType ebook = (EdmEntityType) metadata.findEdmEntityType("library.EBook");
		// EBook inherits its key and first four properties from Book, so the base type is checked
		// by identity before the key and property lists.
		assertSame(book, ebook.getBaseType());
		assertEquals(List.of("Id"), ebook.getKeys());
		// Order matters here: the inherited properties come first, then FileSize, which EBook
		// declares itself.
		assertEquals(List.of("Id", "Title", "Genre", "Price", "FileSize"),
				ebook.getProperties().select(p -> p.getName()).toList());

		// Genre and Address come from the referenced file.
		EdmEnumType genre = (EdmEnumType) book.findProperty("Genre").getType();
		assertEquals(List.of("Novel", "Poetry", "Science"), genre.getMembers().stream().map(m -> m.getName()).toList());
		EdmComplexType address = (EdmComplexType) author.findProperty("Address").getType();
		assertEquals(List.of("Street", "City"), address.getProperties().select(p -> p.getName()).toList());
		// assertSame shows that the type reached through the property and the type found by name
		// are one object, not two copies.
		assertSame(address, metadata.findEdmComplexType("library.Address"));

		EdmNavigationProperty books = author.findNavigationProperty("Books");
		// Author to Book is one to many; the reverse navigation on Book is checked only for its
		// target type.
		assertEquals(EdmMultiplicity.MANY, books.getToRole().getMultiplicity());
		assertSame(book, books.getToRole().getType());
		assertSame(author, book.findNavigationProperty("Author").getToRole().getType());

		EdmFunctionImport byGenre = metadata.findEdmFunctionImport("Books_ByGenre");
		assertEquals("Books", byGenre.getEntitySet().getName());
		// The function import returns a collection of Book bound to the Books set, and its first
		// parameter must be the very same Genre enum type.
		assertSame(book, ((EdmCollectionType) byGenre.getReturnType()).getItemType());
		assertSame(genre, byGenre.getParameters().get(0).getType());
	}

	@Test
	void entityToOEntityAndBack() {
		ODataTypeConverterImpl<ODataType> converter = new ODataTypeConverterImpl<>(typeMapper, generator, null);
		// The set is Books but the object is an EBook, so the next assertion expects the converter
		// to pick the derived type. The null select and the Author expand let the nested author
		// travel with the entity, which assertBook later checks.
		OEntity oEntity = converter.toOEntity(generator.getMetadata().findEdmEntitySet("Books"), ebook(),
				new PropertyPathHelper((String) null, "Author"));
		assertEquals("library.EBook", oEntity.getEntityType().getFullyQualifiedTypeName());

		EBook back = (EBook) converter.fromOEntity(oEntity, "library.EBook");
		assertBook(back);
		// The enum must come back as the same constant, Science, after the round trip.
		assertEquals(Genre.Science, back.getGenre());
	}

	@Test
	void messageInJsonLite() {
		MessageConverterImpl messages = new MessageConverterImpl(new ODataTypeConverterImpl<>(typeMapper, generator, null), "");
		String json = messages.serialize(ebook(), "library.EBook", false, null, false, false, ODataFormat.JSON_LITE);
		// Enums travel as <Name>Value, the ordinal, as the V3 client sends them.
		assertTrue(json.contains("\"odata.type\" : \"library.EBook\"") && json.contains("\"GenreValue\" : 2"), json);
		EBook back = (EBook) messages.deserialize(json, EBook.class, false, false, null);
		assertBook(back);

		// A complex parameter, wrapped in "request".
		String parameter = messages.serialize(ebook().getAuthor().getAddress(), "library.Address", false, null, false, true,
				ODataFormat.JSON_LITE);
		// Round trip of the complex type alone: the sixth argument, true here and false for the
		// entity, is the only change from the call above, and the city must come back from the
		// wrapped form.
		assertEquals("Dublin", ((Address) messages.deserialize(parameter, Address.class, false, false, null)).getCity());
	}

	/**
	 * Builds fresh objects on each call, so no test sees another's changes: an EBook priced 12.50
	 * with file size 2048, whose author Ada lives in Dublin.
	 */
	private static EBook ebook() {
		Address address = new Address();
		address.setStreet("1 Quay Street");
		address.setCity("Dublin");
		Author author = new Author();
		author.setId("a1");
		author.setName("Ada");
		author.setAddress(address);
		EBook ebook = new EBook();
		ebook.setId("b1");
		ebook.setTitle("Engines");
		ebook.setGenre(Genre.Science);
		ebook.setPrice(new BigDecimal("12.50"));
		ebook.setFileSize(2048L);
		ebook.setAuthor(author);
		return ebook;
	}

	/**
	 * Checks the fields every round trip must keep, down to the nested author and address.
	 * BigDecimal equals compares scale too, so 12.50 must not come back as 12.5.
	 */
	private static void assertBook(EBook back) {
		assertEquals("b1", back.getId());
		assertEquals("Engines", back.getTitle());
		assertEquals(new BigDecimal("12.50"), back.getPrice());
		assertEquals(2048L, back.getFileSize());
		assertEquals("Ada", back.getAuthor().getName());
		assertEquals("Dublin", back.getAuthor().getAddress().getCity());
	}
}
