package com.calvelio.osa.odata.commons.core;

import java.util.List;

/**
 * Metadata of entity for purpose of odata queries building. 
 */
public interface EntityMetadata {

	/**
	 * Get list of complex attributes. Complex type attributes may be accessed by dot syntax. (dot = / if $ref is used)
	 * 
	 * @return list of complex attributes
	 */
	List<String> getComplexTypeAttributes();

	/**
	 * Get enum attributes list.
	 * 
	 * @return enum attributes list
	 */
	List<String> getEnumAttributes();

	/**
	 * Get navigation attributes list;
	 * 
	 * @return navigation attributes list
	 */
	List<String> getNavigationAttributes();

	/**
	 * Get list of attributes that are not enums, complex types nor navigation.
	 * 
	 * @return list of attributes that are not enums, complex types nor navigation.
	 */
	List<String> getSimpleAttributes();
}
