package com.calvelio.osa.odata.commons.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If used on a repository it signals to the framework on if it should modify the returned values.
 * For instance if a repository handles expand, the framework will not do it in its level. If it does not the framework
 * will minimize the returns and later expand them.
 */
@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
@Inherited
public @interface RepositoryBehavior {

    boolean handlesEverything() default false;

    boolean handlesFilter() default false;

    boolean handlesSelect() default false;

    boolean handlesExpand() default false;

    boolean handlesOrderBy() default false;

    boolean handlesSkip() default false;

    boolean handlesTop() default false;

    boolean handlesSearch() default false;

    boolean handlesDeepInsert() default false;

    boolean handlesCasting() default false;

}
