/*
 * Adds a file size to Book, overriding only the type-attribute map and declaring no
 * @LinkedEntitySet of its own.
 */
package com.calvelio.osa.example.library;

import com.calvelio.osa.odata.commons.core.EntityMetadata;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * library.EBook, a Book with the size of its file; it lives in the entity set Books.
 */
@MappedNamespace(name = "library")
public class EBook extends Book {

	private static final long serialVersionUID = 1L;

	public static final String FileSize = "FileSize";

	/** The attributes a client sends, by kind. */
	public static final EntityMetadata _OSA_ENTITY_METADATA = new EntityMetadata() {

		// Lists only FileSize: this static field hides Book._OSA_ENTITY_METADATA instead of
		// merging with it.
		public List<String> getSimpleAttributes() {
			return Arrays.asList(FileSize);
		}

		public List<String> getEnumAttributes() {
			return Arrays.asList();
		}

		public List<String> getComplexTypeAttributes() {
			return Arrays.asList();
		}

		public List<String> getNavigationAttributes() {
			return Arrays.asList();
		}
	};

	private Long fileSize;

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		// Book's LinkedHashMap is extended in place, so the keys come out as Id, Title, Genre,
		// Price, FileSize. FileSize is put even when it is null.
		Map<String, Object> attributes = super.getODataTypeAttributes();
		attributes.put(FileSize, fileSize);
		return attributes;
	}

}
