/*
 * Holds, without change after construction, the entity set a request targets, an optional subtype,
 * a property reference and a flag for single-valued navigation; getRequestedType picks the type
 * the request works on.
 */
package com.calvelio.osa.odata4j.core.server.operations;

import java.util.Optional;

import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmPropertyBase;

public class EdmEntitySetHelper {

  private final EdmEntitySet edmEntitySet;

  private final Optional<EdmEntityType> derivedType;

  private final EdmPropertyBase edmPropertyBase;

  private final boolean singleNavProperty;

  public EdmEntitySetHelper(EdmEntitySet edmEntitySet, Optional<EdmEntityType> subtype, EdmPropertyBase edmPropertyBase,
      boolean singleNavProperty) {
    this.edmEntitySet = edmEntitySet;
    this.derivedType = subtype;
    this.edmPropertyBase = edmPropertyBase;
    this.singleNavProperty = singleNavProperty;

  }

  public EdmEntitySet getEdmEntitySet() {
    return edmEntitySet;
  }

  public boolean isSingleNavProperty() {
    return singleNavProperty;
  }

  public EdmPropertyBase getEdmPropertyBase() {
    return edmPropertyBase;
  }

  public Optional<EdmEntityType> getDerivedType() {
    return derivedType;
  }

  /**
   * Returns the subtype when present, otherwise the entity set's declared type; orElse evaluates
   * its argument first, so edmEntitySet must be non-null even when a subtype is given.
   */
  public EdmEntityType getRequestedType() {
    return derivedType.orElse(edmEntitySet.getType());
  }

}
