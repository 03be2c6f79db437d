package com.calvelio.osa.odata.commons.core.utils;

import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.ODataType;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for generating digests.
 */
public class DigestUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(DigestUtils.class);
	
	/**
	 * Generates a hexadecimal MD5 digest of the given string in the platform default encoding
	 * @param value The string to calculate digest for
	 * @return The digest as hex-string
	 */
	public static String getDigestForString(final String value) {
		String digest = null;
		if (value != null) { 
			digest = org.springframework.util.DigestUtils.md5DigestAsHex(value.getBytes());
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Generated digest " + digest + " for string: " + value);
			}
		}
		
		return digest;
	}
	
	/**
	 * Generates an MD5 digest for an entity
	 * @param entity The entity to calculate digest string for
	 * @return The digest as hex-string
	 */
	public static String getDigestForEntity(final AbstractEntity entity) {
		StringBuilder stringBuilder = new StringBuilder();
		
		Map<String, Object> attrMap = ODataType.getODataTypeAttributes(entity);
		
		// Values are appended with no separator, in the map's iteration order.
		for (Object attribute : attrMap.values()) {
			DigestUtils.attributeToString(attribute, stringBuilder);
		}
		
		return DigestUtils.getDigestForString(stringBuilder.toString());
	}

	/**
	 * Helper method to recursively add all the attribute values
	 * from a given object to the StringBuilder
	 * @param attribute The object to encode as string
	 * @param stringBuilder The StringBuilder buffer to add the attributes to
	 */
	private static void attributeToString(final Object attribute, StringBuilder stringBuilder) {

		// Null values contribute nothing. Collections and nested ODataType values are flattened
		// recursively, and everything else is added through toString().
		if (attribute == null) {
			return;
		} else if (attribute instanceof Collection<?>) {

			for (Object element : (Collection<?>) attribute) {
				attributeToString(element, stringBuilder);
			}
		} else if (attribute instanceof ODataType) {

			Map<String, Object> attrMap = ODataType.getODataTypeAttributes((ODataType) attribute);

			for (Object attr : attrMap.values()) {
				attributeToString(attr, stringBuilder);
			}

		} else {
			stringBuilder.append(attribute.toString());
		}
	}
}
