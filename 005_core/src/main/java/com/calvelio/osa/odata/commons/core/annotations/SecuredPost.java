package com.calvelio.osa.odata.commons.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation specifying secured post requests 
 * 
 * When a repository is annotated by this, then its post requests would
 * be authorized. All values aggregate. When aliases are used, all roles/authorities combine to match the given alias.
 * No value => do not check
 */
@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface SecuredPost {
    /**
     * @see Secured#alias()
     */
    String[] alias() default {};

    /**
     * @see Secured#authority()
     */
    String[] authority() default {};

    /**
     * @see Secured#role()
     */
    String[] role() default {};

    /**
     * @see Secured#clientIp()
     */
    String[] clientIp() default {};

    /**
     * @see Secured#clientId()
     */
    String[] clientId() default {};

    /**
     * @see Secured#productId()
     */
    String[] productId() default {};

    /**
     * @see Secured#tenant()
     */
    String[] tenant() default {};
}
