/*
 * Abstract root of the restriction hierarchy. It starts an empty ordered attribute map and
 * provides the base builder.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common.capabilities")
public abstract class Restriction extends ODataType {

  private static final long serialVersionUID = 54L;
  

  @Override
  public Restriction clone() throws CloneNotSupportedException {
    return (Restriction) super.clone();
  }

  /**
   * Subclasses call this first and append to the result, so the LinkedHashMap keeps parent keys
   * ahead of their own.
   */
  protected Map<String, Object> getODataTypeAttributes() {
    Map<String, Object> attributes = new LinkedHashMap<>();
    return attributes;
  }

  /**
   * Has no setters; it only holds the instance that build() returns.
   */
  public static class RestrictionBuilder<T extends RestrictionBuilder<T>> {
    private Restriction instance;

    protected RestrictionBuilder(Restriction instance) {
      this.instance = instance;
    }

    public Restriction build() {
      return instance;
    }
  }

}
