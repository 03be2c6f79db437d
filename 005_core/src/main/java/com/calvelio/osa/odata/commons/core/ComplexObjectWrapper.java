package com.calvelio.osa.odata.commons.core;

/**
 * Generic wrapper for OData complex types.
 */
public interface ComplexObjectWrapper<T extends ODataType> {

    T wrap(T value);
    /**
     * Gives T's class at runtime, which generic erasure otherwise hides.
     */
    Class<T> getWrappedType();

}
