/*
 * Marker type with no members of its own; CommonODataTypeMapperImpl implements it.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataTypeMapper;

public interface CommonODataTypeMapper extends ODataTypeMapper {
          

}
