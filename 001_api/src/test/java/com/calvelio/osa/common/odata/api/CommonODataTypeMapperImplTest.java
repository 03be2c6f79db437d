/*
 * Starts a Spring context holding only the type map and the mapper, then checks that OData type
 * names resolve to Java classes and that a class name maps back to its OData name.
 */
package com.calvelio.osa.common.odata.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvelio.osa.common.odata.api.converter.CommonODataTypeMap;
import com.calvelio.osa.common.odata.api.faults.RequestTooLargeFault;
import com.calvelio.osa.common.odata.api.message.RequestInfo;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class CommonODataTypeMapperImplTest {

    @Test
    void mapsCommonNamesToClasses() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                CommonODataTypeMap.class, CommonODataTypeMapperImpl.class)) {
            CommonODataTypeMapper mapper = context.getBean(CommonODataTypeMapper.class);
            assertEquals(Address.class, mapper.mapType("common.Address"));
            // Names are accepted with or without a leading '#', and with nested segments such as
            // message and unchecked.
            assertEquals(RequestInfo.class, mapper.mapType("#common.message.RequestInfo"));
            assertEquals(RequestTooLargeFault.class, mapper.mapType("common.unchecked.RequestTooLargeFault"));
            assertEquals("common.Address", mapper.getOriginTypeName(Address.class.getName()));
            // This static lookup is called inside the try block, while the context that registered
            // the mapper is still open, and it must return the same class as the bean.
            assertEquals(Address.class, Utils.findMappedClass("common.Address"));
        }
    }
}
