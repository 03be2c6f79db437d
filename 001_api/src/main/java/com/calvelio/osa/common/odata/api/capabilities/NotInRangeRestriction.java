/*
 * Describes a numeric range that is excluded for a restriction tied to a path. Each bound is
 * optional, and whether each end is inclusive is held in a separate flag. getODataTypeAttributes
 * appends the four range keys after the inherited Path key, and the fluent builder sets them on
 * one shared instance.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.math.BigDecimal;
import java.util.Map;

@MappedNamespace(name = "common.capabilities")
@Getter
@NoArgsConstructor
public class NotInRangeRestriction extends PathRestriction {

  private static final long serialVersionUID = 54L;
  public static final String From = "From";
  public static final String To = "To";
  public static final String FromInclusive = "FromInclusive";
  public static final String ToInclusive = "ToInclusive";
  
    /**
     * The bounds are BigDecimal, so a decimal limit such as 0.5 keeps its exact scale. Nothing
     * here checks that from is not greater than to.
     */
    @Setter
  @Valid
private BigDecimal from;
    @Setter
  @Valid
private BigDecimal to;
    /**
     * The flag is a boxed Boolean, so an unset flag stays null instead of defaulting to false.
     */
    @Setter
  @Valid
private Boolean fromInclusive;
    @Setter
  @Valid
private Boolean toInclusive;

  @Override
  public NotInRangeRestriction clone() throws CloneNotSupportedException {
    return (NotInRangeRestriction) super.clone();
  }

  /**
   * The key order comes from insertion into the parent's ordered map: Path, From, To,
   * FromInclusive, ToInclusive. With from 0, to 10 and only setToInclusive(true) called, the map
   * holds From=0, To=10, FromInclusive=null and ToInclusive=true.
   */
  @Override
  protected Map<String, Object> getODataTypeAttributes() {
    Map<String, Object> attributes = super.getODataTypeAttributes();
    attributes.put(From, from);
    attributes.put(To, to);
    attributes.put(FromInclusive, fromInclusive);
    attributes.put(ToInclusive, toInclusive);
    return attributes;
  }

  public static NotInRangeRestrictionBuilder<?> builder() {
    return builder(new NotInRangeRestriction());
  }

  public static NotInRangeRestrictionBuilder<?> builder(NotInRangeRestriction instance) {
    return new NotInRangeRestrictionBuilder<>(instance);
  }

  /**
   * Every setter returns T, so the inherited setters and this builder's own setters chain in any
   * order.
   */
  public static class NotInRangeRestrictionBuilder<T extends NotInRangeRestrictionBuilder<T>>
      extends PathRestriction.PathRestrictionBuilder<T> {
    private NotInRangeRestriction instance;

    protected NotInRangeRestrictionBuilder(NotInRangeRestriction instance) {
      super(instance);
      this.instance = instance;
    }

    @Override
    public NotInRangeRestriction build() {
      return instance;
    }

    public T setFrom(BigDecimal from) {
      instance.setFrom(from);
      return (T) this;
    }

    public T setTo(BigDecimal to) {
      instance.setTo(to);
      return (T) this;
    }

    public T setFromInclusive(Boolean fromInclusive) {
      instance.setFromInclusive(fromInclusive);
      return (T) this;
    }

    public T setToInclusive(Boolean toInclusive) {
      instance.setToInclusive(toInclusive);
      return (T) this;
    }
  }
}
