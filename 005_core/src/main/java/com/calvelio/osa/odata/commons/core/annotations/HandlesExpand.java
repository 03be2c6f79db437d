package com.calvelio.osa.odata.commons.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 4.11 Expand Options
 * With the $expand query option, clients can request that related entities be represented inline in the response, avoiding the need for separate calls to retrieve related entities.
 */
@Target(value = ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface HandlesExpand {
}
