package com.calvelio.osa.odata.commons.core;

import java.io.InputStream;

/**
 * The Class MediaStreamWrapper contains binary media stream data.
 */
public class MediaStreamWrapper extends MediaStreamContext {

	/** The binary stream. */
	private InputStream stream;
	
	/**
	 * Instantiates a new media stream wrapper.
	 * @param stream the content stream
	 * @param entityId the id of the media entity
	 * @param mediaType the media type of the stream
	 * @param mediaEntityTag the entity tag of the stream
	 */
	public MediaStreamWrapper(InputStream stream, String entityId, String mediaType, String mediaEntityTag) {
		super(entityId, mediaType, mediaEntityTag);
		this.setStream(stream);
	}

	/**
	 * Instantiates a new media stream wrapper from given media stream context.
	 *
	 * @param stream the stream
	 * @param entityContext the entity context
	 */
	public MediaStreamWrapper(InputStream stream, MediaStreamContext entityContext) {
		// Copies only id, media type and tag; content length and bound entity from the context are
		// dropped.
		super(entityContext.getEntityId(), entityContext.getMediaType(), entityContext.getMediaEntityTag());
		this.setStream(stream);	
	}
	
	/**
	 * @return the stream
	 */
	public InputStream getStream() {
		return stream;
	}

	/**
	 * @param stream the stream to set
	 */
	public void setStream(InputStream stream) {
		this.stream = stream;
	}

	
}
