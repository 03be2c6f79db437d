/*
 * Pairs a restriction tied to a path with a match string, which is published under the Match key
 * after the inherited Path key. The builder writes into one wrapped instance, and build() returns
 * that instance unchanged.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Map;

@MappedNamespace(name = "common.capabilities")
@Getter
@NoArgsConstructor
public class PatternRestriction extends PathRestriction {

  private static final long serialVersionUID = 54L;
  public static final String Match = "Match";
  
    /**
     * The string is stored and emitted exactly as given; nothing here compiles or checks it. A
     * null value is reported only when Bean Validation runs.
     */
    @Setter
  @Valid
  @NotNull
private String match;

  @Override
  public PatternRestriction clone() throws CloneNotSupportedException {
    return (PatternRestriction) super.clone();
  }

  @Override
  protected Map<String, Object> getODataTypeAttributes() {
    Map<String, Object> attributes = super.getODataTypeAttributes();
    attributes.put(Match, match);
    return attributes;
  }

  public static PatternRestrictionBuilder<?> builder() {
    return builder(new PatternRestriction());
  }

  /**
   * Accepts an existing object so its fields can be changed in place; build() then returns that
   * same object.
   */
  public static PatternRestrictionBuilder<?> builder(PatternRestriction instance) {
    return new PatternRestrictionBuilder<>(instance);
  }

  public static class PatternRestrictionBuilder<T extends PatternRestrictionBuilder<T>>
      extends PathRestriction.PathRestrictionBuilder<T> {
    private PatternRestriction instance;

    protected PatternRestrictionBuilder(PatternRestriction instance) {
      super(instance);
      this.instance = instance;
    }

    @Override
    public PatternRestriction build() {
      return instance;
    }

    public T setMatch(String match) {
      instance.setMatch(match);
      return (T) this;
    }
  }
}
