// Stand-in for the odata4j fork's MERGE method designator: the HTTP method OData V2/V3 clients send
// for a partial update, which JAX-RS doesn't name.
package org.odata4j.producer.resources;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.HttpMethod;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod("MERGE")
public @interface MERGE {
}
