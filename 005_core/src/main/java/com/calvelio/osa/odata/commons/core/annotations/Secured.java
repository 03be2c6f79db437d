package com.calvelio.osa.odata.commons.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Secured annotation identifies the security settings/requirements for a type.
 * All values aggregate. When aliases are used, all roles/authorities combine to match the given alias.
 * No value => do not check
 */
@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Secured {
    /**
     * Defines the name of the roles/authorities to use
     */
    String[] alias() default {};

    /**
     * Lists the authorities required for the current service to execute.
     */
    String[] authority() default {};

    /**
     * Lists the roles required for the current service to execute.
     */
    String[] role() default {};

    /**
     * Defines the allowed clients by IP source
     */
    String[] clientIp() default {};

    /**
     * Defines the client ids
     */
    String[] clientId() default {};

    /**
     * Defines the product IDs that are allowed to access this service
     */
    String[] productId() default {};

    /**
     * Defines the supported tenants
     */
    String[] tenant() default {};
}
