package com.calvelio.osa.odata.commons.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation must be used to annotate the implementation of {@link com.calvelio.osa.odata.commons.core.WrappedType}
 * in order to specify what type it maps to.
 */
@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface TypeMap {
    /**
     * @return the unique name of the type (e.g. <code>Edm.String</code>)
     */
    String value() default "";
}
