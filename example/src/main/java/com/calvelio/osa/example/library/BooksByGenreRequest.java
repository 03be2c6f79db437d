package com.calvelio.osa.example.library;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The argument of the V4 function library.BooksByGenre and of the V3 function imports Books_Cheapest,
 * Books_ByGenre and Books_CountByGenre.
 */
@MappedNamespace(name = "library")
public class BooksByGenreRequest extends ODataType {

	private static final long serialVersionUID = 1L;

	private Genre genre;

	public Genre getGenre() {
		return genre;
	}

	public void setGenre(Genre genre) {
		this.genre = genre;
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put("Genre", genre);
		return attributes;
	}

}
