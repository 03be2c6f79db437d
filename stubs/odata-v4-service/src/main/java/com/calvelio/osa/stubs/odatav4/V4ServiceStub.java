/*
 * Stand-in for the sample domain's OData V4 service that the V4 client (009_client) calls: the
 * in-memory ODataV4Service over library.xml, seeded with a few authors and books, answering the
 * function BooksByGenre and the action RaisePrices.
 */
package com.calvelio.osa.stubs.odatav4;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;

/**
 * The sample domain (namespace "library", container "Container") on 127.0.0.1. Errors with status
 * 404 carry a "common.IdNotFoundFault".
 */
public class V4ServiceStub {

	public static final String SCHEMA = "library.xml";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final ODataV4Service service;

	public V4ServiceStub() {
		service = new ODataV4Service(SCHEMA, this::invoke).mapFault(404, "common.IdNotFoundFault");
		DataStore store = service.getStore();
		author(store, 1, "Jane Austen", "Winchester Road", "Chawton", "UK");
		author(store, 2, "Walt Whitman", "Mickle Street", "Camden", "US");
		author(store, 3, "Charles Darwin", "Luxted Road", "Downe", "UK");
		book(store, 1, "Emma", 0, "9.50", 1);
		book(store, 2, "Persuasion", 0, "8.75", 1);
		book(store, 3, "Leaves of Grass", 1, "7.25", 2);
		book(store, 4, "On the Origin of Species", 2, "12.40", 3);
	}

	/**
	 * Listens on a free port; returns the service root, e.g. "http://127.0.0.1:41234/odata/".
	 */
	public String start() throws IOException {
		return service.start().getUrl();
	}

	public void stop() {
		service.close();
	}

	public static void main(String[] args) throws IOException {
		System.out.println(new V4ServiceStub().start());
	}

	private Object invoke(String name, Map<String, Object> parameters, DataStore store) throws ODataApplicationException {
		if ("BooksByGenre".equals(name)) {
			// A function's complex parameter arrives as its JSON text
			Object genre;
			try {
				JsonNode request = MAPPER.readTree(String.valueOf(parameters.get("request")));
				EdmEnumType type = service.getServiceMetadata().getEdm().getEnumType(new FullQualifiedName("library.Genre"));
				genre = type.valueOfString(request.path("Genre").asText(), null, null, null, null, null, Integer.class);
			} catch (IOException | EdmPrimitiveTypeException e) {
				throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
			}
			EntityCollection books = new EntityCollection();
			for (Entity book : store.getEntities("Books")) {
				if (book.getProperty("Genre") != null && genre.equals(book.getProperty("Genre").getValue())) {
					books.getEntities().add(book);
				}
			}
			return books;
		}
		if ("RaisePrices".equals(name)) {
			Number percent = null;
			for (Property property : ((ComplexValue) parameters.get("request")).getValue()) {
				if ("Percent".equals(property.getName())) {
					percent = (Number) property.getValue();
				}
			}
			BigDecimal factor = BigDecimal.valueOf(100 + (percent == null ? 0 : percent.intValue())).movePointLeft(2);
			int changed = 0;
			for (Entity book : store.getEntities("Books")) {
				Property price = book.getProperty("Price");
				if (price != null && price.getValue() != null) {
					price.setValue(ValueType.PRIMITIVE, new BigDecimal(price.getValue().toString()).multiply(factor)
							.setScale(2, RoundingMode.HALF_UP));
					store.touch("Books", DataStore.keyOf(book, "Id"));
					changed++;
				}
			}
			return changed;
		}
		throw new ODataApplicationException("No operation " + name, HttpStatusCode.NOT_FOUND.getStatusCode(), Locale.ROOT);
	}

	private static void author(DataStore store, int id, String name, String street, String city, String country) {
		ComplexValue address = new ComplexValue();
		address.getValue().add(new Property(null, "Street", ValueType.PRIMITIVE, street));
		address.getValue().add(new Property(null, "City", ValueType.PRIMITIVE, city));
		address.getValue().add(new Property(null, "Country", ValueType.PRIMITIVE, country));
		Entity author = new Entity();
		author.addProperty(new Property(null, "Id", ValueType.PRIMITIVE, id));
		author.addProperty(new Property(null, "Name", ValueType.PRIMITIVE, name));
		author.addProperty(new Property("library.Address", "Address", ValueType.COMPLEX, address));
		store.put("Authors", "Id", author);
	}

	private static void book(DataStore store, int id, String title, int genre, String price, int authorId) {
		Entity book = new Entity();
		book.addProperty(new Property(null, "Id", ValueType.PRIMITIVE, id));
		book.addProperty(new Property(null, "Title", ValueType.PRIMITIVE, title));
		book.addProperty(new Property("library.Genre", "Genre", ValueType.ENUM, genre));
		book.addProperty(new Property(null, "Price", ValueType.PRIMITIVE, new BigDecimal(price)));
		store.put("Books", "Id", book);
		// Both sides of the partner navigation are kept as links
		store.getLinks("Books", String.valueOf(id), "Author").add(String.valueOf(authorId));
		store.getLinks("Authors", String.valueOf(authorId), "Books").add(String.valueOf(id));
	}

}
