package com.calvelio.osa.odata.commons.core;

import java.io.Serializable;

/**
 * Interface MediaEntity is a basic media entity descriptor.
 * 
 * Interface allows basic manipulation with media related fields.
 */
public interface MediaEntity extends Serializable{

	/**
	 * Attribute names matching the media properties; entity tags hold no surrounding quotes and
	 * content length may be null when unknown.
	 */
	public static final String MediaContentType = "MediaContentType";
	public static final String MediaEntityTag = "MediaEntityTag";
	
	/**
	 * Returns media content type.
	 * @return the media content type
	 */
	String getMediaContentType();

	/**
	 * Sets media content type.
	 * @param mediaContentType the media content type
	 */
	void setMediaContentType(String mediaContentType);

	/**
	 * Returns media entity tag. EntityTag used as is without any quotation marks.
	 * @return the media entity tag
	 */
	String getMediaEntityTag();
	
	/**
	 * Sets media entity tag. EntityTag used as is without any quotation marks.
	 * @param mediaEntityTag the media entity tag
	 */
	void setMediaEntityTag(String mediaEntityTag);
	
	/**
	 * Returns content length in bytes.
	 * @return the content length in bytes
	 */
	Long getMediaContentLength();

	/**
	 * Sets content length in bytes.
	 * @param mediaContentLength the content length in bytes
	 */
	void setMediaContentLength(Long mediaContentLength);
	
}
