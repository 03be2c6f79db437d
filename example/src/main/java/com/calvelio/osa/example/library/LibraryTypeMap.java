/*
 * Registers each listed library class under its OData name, built from the prefix "library." and
 * the simple class name.
 */
package com.calvelio.osa.example.library;

import com.calvelio.osa.odata.commons.core.ODataTypeMap;

/**
 * The sample domain's OData type names and their classes.
 */
public class LibraryTypeMap extends ODataTypeMap {

	@Override
	public void init() {
		for (Class<?> type : new Class<?>[] { Genre.class, Address.class, Author.class, Book.class, EBook.class,
				Cover.class, BooksByGenreRequest.class, BookRequest.class, RaisePricesRequest.class }) {
			// For example, EBook gives library.EBook mapped to
			// com.calvelio.osa.example.library.EBook.
			oDataTypeMap.put("library." + type.getSimpleName(), type.getName());
		}
	}

}
