package com.calvelio.osa.example.library;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
 * library.EBook, a Book with the size of its file; it lives in the entity set Books.
 */
@MappedNamespace(name = "library")
public class EBook extends Book {

	private static final long serialVersionUID = 1L;

	public static final String FileSize = "FileSize";

	private Long fileSize;

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = super.getODataTypeAttributes();
		attributes.put(FileSize, fileSize);
		return attributes;
	}

}
