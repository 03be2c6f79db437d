/*
 * Carries a single book id and hands it to the superclass under the property name BookId.
 */
package com.calvelio.osa.example.library;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The argument of the V3 function imports Books_GenreOf and Books_AuthorAddress: a book's id.
 */
@MappedNamespace(name = "library")
public class BookRequest extends ODataType {

	private static final long serialVersionUID = 1L;

	private String bookId;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<>();
		// The key is a capitalised literal, unlike the field name bookId, and no shared constant
		// keeps it in step with anything else.
		attributes.put("BookId", bookId);
		return attributes;
	}

}
