/*
 * Declares what a converter between OSA objects and an Olingo Edm must offer: the Edm, its
 * provider, the type mapper and the domain name. It also requires lookup of OSA classes by Edm
 * full name, entity and complex type resolution for objects, entity key reading and
 * navigation-attribute copying.
 */
package com.calvelio.osa.olingo.core.utils;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataTypeMapper;
import com.calvelio.osa.olingo.core.config.EdmProvider;

import java.util.List;

import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntityType;

/**
 * OData Converter interface.
 */
public interface ODataConverter {
    public Edm getEdm();

    public EdmProvider getEdmProvider();

    public ODataTypeMapper getODataTypeMapper();

    public String getDomainName();

    public <T extends ODataType> Class<T> getOsaClass(String edmFQName);

    public EdmEntityType resolveEdmEntityType(Object entity);

    public EdmComplexType resolveEdmComplexType(final Object complexValue);

    public List<Object> toOEntityKeys(Object entity) throws Exception;

    public <T extends ODataType> void copyNavAttributes(T entity);
}
