package com.calvelio.osa.odata.commons.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for a type holding functions or actions.
 */
@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface MappedOperationSet {
    /**
     * The name under which the operation set will appear in the service description,
     * By default it will be the same as the actual name.
     */
    String name() default "";
}
