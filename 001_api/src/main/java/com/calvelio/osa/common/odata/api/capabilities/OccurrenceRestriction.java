/*
 * Holds a minimum and a maximum occurrence count for a restriction tied to a path, and exposes
 * them as OData attributes after the inherited path. Values reach the instance through Lombok
 * setters or the fluent builder, whose build() returns the object it was given rather than a copy.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Map;

@MappedNamespace(name = "common.capabilities")
@Getter
@NoArgsConstructor
public class OccurrenceRestriction extends PathRestriction {

  private static final long serialVersionUID = 54L;
  public static final String MinOccurrence = "MinOccurrence";
  public static final String MaxOccurrence = "MaxOccurrence";
  
    /**
     * Boxed Integer, so an absent bound is null. No check keeps the minimum at or below the
     * maximum or rejects negative counts.
     */
    @Setter
  @Valid
private Integer minOccurrence;
    @Setter
  @Valid
private Integer maxOccurrence;

  @Override
  public OccurrenceRestriction clone() throws CloneNotSupportedException {
    return (OccurrenceRestriction) super.clone();
  }

  /**
   * For path p with minOccurrence 0 and maxOccurrence 3, the map reads Path=p, MinOccurrence=0,
   * MaxOccurrence=3.
   */
  @Override
  protected Map<String, Object> getODataTypeAttributes() {
    Map<String, Object> attributes = super.getODataTypeAttributes();
    attributes.put(MinOccurrence, minOccurrence);
    attributes.put(MaxOccurrence, maxOccurrence);
    return attributes;
  }

  public static OccurrenceRestrictionBuilder<?> builder() {
    return builder(new OccurrenceRestriction());
  }

  /**
   * Wrapping an existing instance lets callers edit it in place through the fluent setters.
   */
  public static OccurrenceRestrictionBuilder<?> builder(OccurrenceRestriction instance) {
    return new OccurrenceRestrictionBuilder<>(instance);
  }

  public static class OccurrenceRestrictionBuilder<T extends OccurrenceRestrictionBuilder<T>>
      extends PathRestriction.PathRestrictionBuilder<T> {
    private OccurrenceRestriction instance;

    protected OccurrenceRestrictionBuilder(OccurrenceRestriction instance) {
      super(instance);
      this.instance = instance;
    }

    @Override
    public OccurrenceRestriction build() {
      return instance;
    }

    public T setMinOccurrence(Integer minOccurrence) {
      instance.setMinOccurrence(minOccurrence);
      return (T) this;
    }

    public T setMaxOccurrence(Integer maxOccurrence) {
      instance.setMaxOccurrence(maxOccurrence);
      return (T) this;
    }
  }
}
