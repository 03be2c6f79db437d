package com.calvelio.osa.odata.commons.core;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;

/**
 * The Class MediaStreamContext describes binary media stream data.
 */
public class MediaStreamContext {
	
	/** The id of media entity. */
	private String entityId;
	
	/** The media type of the binary content. */
	private String mediaType;
	
	/** The entity tag of the media stream. */
	private String mediaEntityTag;
	
	/** The media content length. */
	private Long mediaContentLength;
	
	/** The entity related to the media stream. */
	private AbstractEntity entity;

	/**
	 * Instantiates a new media stream context.
	 */
	public MediaStreamContext() {
		// Every field starts null, including the entity and content length.
		super();
	}
	
	/**
	 * Instantiates a new media stream context with reference to the media object.
	 * @param entityId the id of media entity
	 * @param mediaType the media type of the binary content
	 * @param mediaEntityTag the entity tag of the media stream
	 */
	public MediaStreamContext(String entityId, String mediaType, String mediaEntityTag) {
		// Leaves the entity unbound and content length unset.
		super();
		this.entityId = entityId;
		this.mediaType = mediaType;
		this.mediaEntityTag = mediaEntityTag;
	}
	
	/**
	 * Instantiates a new media stream context directly bound to the media entity.
	 * @param entity the entity related to the media stream
	 * @param mediaType the media content type
	 * @param mediaEntityTag the entity tag of the media stream
	 */
	public MediaStreamContext(AbstractEntity entity, String mediaType, String mediaEntityTag) {
		// Eager form requires an entity and copies its id now; later id changes on that entity are
		// not seen here.
		super();
		if(entity == null) {
			throw new OsaRuntimeException("Entity cannot be null for eager constructor.");
		}
		this.entity = entity;
		this.entityId = entity.getId();
		this.mediaType = mediaType;
		this.mediaEntityTag = mediaEntityTag;
	}
	
	/**
	 * @return the id of the media entity
	 */
	public String getEntityId() {
		return entityId;
	}
	
	/**
	 * @param entityId the id of the media entity
	 */
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	
	/**
	 * @return the content media type
	 */
	public String getMediaType() {
		return mediaType;
	}
	
	/**
	 * @param mediaType the media content type
	 */
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
	
	/**
	 * @return the entity tag of the stream
	 */
	public String getMediaEntityTag() {
		return mediaEntityTag;
	}
	
	/**
	 * @param mediaEntityTag the entity tag of the stream
	 */
	public void setMediaEntityTag(String mediaEntityTag) {
		this.mediaEntityTag = mediaEntityTag;
	}
	
	/**
	 * @return the content length
	 */
	public Long getMediaContentLength() {
		return mediaContentLength;
	}
	/**
	 * @param mediaContentLength the content length
	 */
	public void setMediaContentLength(Long mediaContentLength) {
		this.mediaContentLength = mediaContentLength;
	}
	
	/**
	 * @return the media entity bound to the stream
	 */
	public AbstractEntity getEntity() {
		return entity;
	}

	/**
	 * @param entity the media entity bound to the stream
	 */
	public void setEntity(AbstractEntity entity) {
		this.entity = entity;
	}

	
	@Override
	public String toString() {
		// The bound entity is left out of the output.
		return "MediaStreamContext [entityId=" + entityId + ", mediaType=" + mediaType + ", mediaEntityTag="
				+ mediaEntityTag + ", mediaContentLength=" + mediaContentLength + "]";
	}
	
	
}
