package com.calvelio.osa.odata.commons.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents an annotation for a class level, that points to an entity set
 */
@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface LinkedEntitySet {
    /**
     * Optional; annotation members are never null, so an omitted name reads as empty.
     */
    String name() default "";
}
