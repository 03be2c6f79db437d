package com.calvelio.osa.odata.commons.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation of a class level, that points to EntitySet
 */
@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface MappedEntitySet {

    /**
     * Annotation members cannot be null, so an unset name reads as empty.
     */
    String name() default "";

}
