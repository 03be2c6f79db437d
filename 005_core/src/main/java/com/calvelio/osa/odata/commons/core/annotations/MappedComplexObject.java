package com.calvelio.osa.odata.commons.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents a complex type.
 * The annotation is used for cases, when the class level is supposed to be named differently than the class name
 */
@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface MappedComplexObject {
    /**
     * Optional custom name of the complex type
     */
    String name() default "";
}
