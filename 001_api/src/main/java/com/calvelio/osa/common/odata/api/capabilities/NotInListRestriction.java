/*
 * Lists string values that are excluded for a restriction tied to a path, and publishes them under
 * the Value key after the inherited path. The builder writes into one wrapped instance, and
 * build() returns that instance itself, so setter calls made after build() still change the
 * returned object.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.Map;

@MappedNamespace(name = "common.capabilities")
@Getter
@NoArgsConstructor
public class NotInListRestriction extends PathRestriction {

  private static final long serialVersionUID = 54L;
  public static final String Value = "Value";
  
    /**
     * Bean Validation reports a missing list because of NotNull, but neither the setter nor the
     * builder checks it, and an empty list passes the constraint.
     */
    @Setter
  @Valid
  @NotNull
private List<String> value;

  @Override
  public NotInListRestriction clone() throws CloneNotSupportedException {
    return (NotInListRestriction) super.clone();
  }

  @Override
  protected Map<String, Object> getODataTypeAttributes() {
    // Puts the list reference into the map unchanged, after the Path key.
    Map<String, Object> attributes = super.getODataTypeAttributes();
    attributes.put(Value, value);
    return attributes;
  }

  public static NotInListRestrictionBuilder<?> builder() {
    return builder(new NotInListRestriction());
  }

  public static NotInListRestrictionBuilder<?> builder(NotInListRestriction instance) {
    return new NotInListRestrictionBuilder<>(instance);
  }

  public static class NotInListRestrictionBuilder<T extends NotInListRestrictionBuilder<T>>
      extends PathRestriction.PathRestrictionBuilder<T> {
    private NotInListRestriction instance;

    protected NotInListRestrictionBuilder(NotInListRestriction instance) {
      super(instance);
      this.instance = instance;
    }

    @Override
    public NotInListRestriction build() {
      return instance;
    }

    public T setValue(List<String> value) {
      instance.setValue(value);
      return (T) this;
    }
  }
}
