package com.calvelio.osa.odata.commons.core;

/**
 *
 * Primitive types map to atomic java types. Atomic types can not hold mapping data
 * such as the edm type and the odata type name. To keep that information
 * we wrap each primitive type with this interface. The type itself should be annotated
 * with {@link com.calvelio.osa.odata.commons.core.annotations.TypeMap} in order to provide the name.
 */
public interface WrappedType <T extends ODataType> {
    /**
     * @return the the wrapped/underlying type
     */
    T unwrap();

    /**
     * @return the class of the wrapped type
     */
    Class<T> getWrappedType();

}
