/*
 * Contract for mapping OData type names to classes, reverse lookup, and exposing source maps.
 */
package com.calvelio.osa.odata.commons.core;

import java.util.List;

public interface ODataTypeMapper {

	public <T extends ODataType> Class<T> mapType(String name);

	public String getOriginTypeName(String osaTypeName);

	List<ODataTypeMap> getTypeMaps();

}
