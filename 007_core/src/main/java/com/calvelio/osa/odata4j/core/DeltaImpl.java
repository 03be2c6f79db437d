/*
 * Turns an incoming OData entity into a Delta. copyChangedValuesTo keeps only the properties that
 * carry a value and hands them to the ODataConverter, which writes them onto an existing entity.
 * getEntityClass returns the class given at construction unchanged.
 */
package com.calvelio.osa.odata4j.core;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.Delta;
import com.calvelio.osa.odata4j.core.utils.ODataConverter;

import java.util.ArrayList;
import java.util.List;

import org.odata4j.core.OCollection;
import org.odata4j.core.OEntity;
import org.odata4j.core.OProperty;

public class DeltaImpl implements Delta {

    private OEntity oEntity;
    private Class<?> clazz;
    private ODataConverter<?> oDataConverter;

    public DeltaImpl(OEntity oEntity, ODataConverter<?> odataConverter, Class<?> clazz) {
        this.oEntity = oEntity;
        this.oDataConverter = odataConverter;
        this.clazz = clazz;
    }

    @Override
    public void copyChangedValuesTo(AbstractEntity osaEntity) {
        List<OProperty<?>> existingProperties = oEntity.getProperties();
        List<OProperty<?>> updateProperties = new ArrayList<>();
        for (OProperty<?> existingProp : existingProperties) {
            String propertyName = existingProp.getName();
            // A property named id in any letter case, such as "ID", is never passed on.
            if(!propertyName.equalsIgnoreCase("id")) {
                // Null values and empty collections count as unchanged and are left out. For
                // example, id=5, name=null, tags=[] and code="A" pass only code on.
                if (existingProp.getValue() != null) {
                    if (existingProp.getValue() instanceof OCollection) {
                        if (((OCollection) existingProp.getValue()).size() != 0) {
                            updateProperties.add(existingProp);
                        }
                    } else {
                        updateProperties.add(existingProp);
                    }
                }
            }
        }
        try {
            oDataConverter.buildProperties(osaEntity, updateProperties, new ArrayList());
        } catch (Exception e) {
            // Any failure from the converter, checked or unchecked, is rethrown wrapped in
            // OsaRuntimeException, so callers need no throws clause.
            throw new OsaRuntimeException(e);
        }

    }

    @Override
    public Class<?> getEntityClass() {
        return clazz;
    }
}
