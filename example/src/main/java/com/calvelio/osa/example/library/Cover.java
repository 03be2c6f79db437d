/*
 * Describes a cover image: the entity itself carries an id and a caption, and three media fields
 * record the stored stream's content type, entity tag and byte length. CoverRepository sets those
 * media fields when bytes are uploaded. They appear neither in the metadata lists nor in the
 * attribute map, so only Id and Caption reach the superclass. Covers have no navigation links.
 */
package com.calvelio.osa.example.library;

import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.CollectionMetadata;
import com.calvelio.osa.odata.commons.core.EntityMetadata;
import com.calvelio.osa.odata.commons.core.MediaEntity;
import com.calvelio.osa.odata.commons.core.annotations.LinkedEntitySet;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * library.Cover in the entity set Covers: a media entity whose stream is the cover image.
 */
@MappedNamespace(name = "library")
@LinkedEntitySet(name = "Covers")
public class Cover extends AbstractEntity implements MediaEntity {

	private static final long serialVersionUID = 1L;

	public static final String Caption = "Caption";

	/** The attributes a client sends, by kind. */
	public static final EntityMetadata _OSA_ENTITY_METADATA = new EntityMetadata() {

		public List<String> getSimpleAttributes() {
			// Caption is the only name a client sends; the media values are derived from the
			// upload.
			return Arrays.asList(Caption);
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

	private String id;

	private String caption;

	/**
	 * Taken from the upload request's content type in CoverRepository.saveStream; it is null until
	 * a stream has been saved.
	 */
	private String mediaContentType;

	/**
	 * A quoted random UUID, replaced on each upload so that every new image gets a different tag.
	 */
	private String mediaEntityTag;

	/**
	 * A Long, so a cover whose stream was never saved returns null rather than 0.
	 */
	private Long mediaContentLength;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	@Override
	public String getMediaContentType() {
		return mediaContentType;
	}

	@Override
	public void setMediaContentType(String mediaContentType) {
		this.mediaContentType = mediaContentType;
	}

	@Override
	public String getMediaEntityTag() {
		return mediaEntityTag;
	}

	@Override
	public void setMediaEntityTag(String mediaEntityTag) {
		this.mediaEntityTag = mediaEntityTag;
	}

	@Override
	public Long getMediaContentLength() {
		return mediaContentLength;
	}

	@Override
	public void setMediaContentLength(Long mediaContentLength) {
		this.mediaContentLength = mediaContentLength;
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put(Id, id);
		attributes.put(Caption, caption);
		return attributes;
	}

	@Override
	protected Map<String, CollectionMetadata> getNavigationCollectionAttributes() {
		return new HashMap<>();
	}

	@Override
	protected Map<String, Object> getNavigationAttributes() {
		return new HashMap<>();
	}

}
