/*
 * Holds a minimum and a maximum length for a restriction tied to a path, and exposes both as named
 * OData attributes after the inherited path. Values get in through Lombok setters or through the
 * fluent builder, which changes one wrapped object and returns that same object from build().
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
public class LengthRestriction extends PathRestriction {

  private static final long serialVersionUID = 54L;
  public static final String MinLength = "MinLength";
  public static final String MaxLength = "MaxLength";
  
    @Setter
  @Valid
private Integer minLength;
    @Setter
  @Valid
private Integer maxLength;

  @Override
  public LengthRestriction clone() throws CloneNotSupportedException {
    return (LengthRestriction) super.clone();
  }

  /**
   * Appends to the parent's ordered map. For path p, minLength 1 and maxLength unset, the result
   * is Path=p, MinLength=1, MaxLength=null, because an unset bound is kept as a null entry rather
   * than left out.
   */
  @Override
  protected Map<String, Object> getODataTypeAttributes() {
    Map<String, Object> attributes = super.getODataTypeAttributes();
    attributes.put(MinLength, minLength);
    attributes.put(MaxLength, maxLength);
    return attributes;
  }

  public static LengthRestrictionBuilder<?> builder() {
    return builder(new LengthRestriction());
  }

  public static LengthRestrictionBuilder<?> builder(LengthRestriction instance) {
    return new LengthRestrictionBuilder<>(instance);
  }

  public static class LengthRestrictionBuilder<T extends LengthRestrictionBuilder<T>>
      extends PathRestriction.PathRestrictionBuilder<T> {
    private LengthRestriction instance;

    protected LengthRestrictionBuilder(LengthRestriction instance) {
      super(instance);
      this.instance = instance;
    }

    @Override
    public LengthRestriction build() {
      return instance;
    }

    /**
     * Returns the self type, so this call chains with inherited setters such as setPath and the
     * subclass builder type is kept.
     */
    public T setMinLength(Integer minLength) {
      instance.setMinLength(minLength);
      return (T) this;
    }

    public T setMaxLength(Integer maxLength) {
      instance.setMaxLength(maxLength);
      return (T) this;
    }
  }
}
