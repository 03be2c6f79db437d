/*
 * Default type mapper exposed through a static accessor once it is initialised.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.DefaultODataTypeMapper;
import com.calvelio.osa.odata.commons.core.ODataTypeMapper;

public class CommonODataTypeMapperImpl extends DefaultODataTypeMapper implements CommonODataTypeMapper {
    private static ODataTypeMapper INSTANCE;

    public static ODataTypeMapper getInstance() {
        return INSTANCE;
    }

    public void afterPropertiesSet() throws Exception {
        // Sets the shared instance before the parent setup runs, so getInstance returns this
        // object even if that setup throws. Before this call, getInstance returns null.
        CommonODataTypeMapperImpl.INSTANCE = this;
		super.afterPropertiesSet();
    }

}
