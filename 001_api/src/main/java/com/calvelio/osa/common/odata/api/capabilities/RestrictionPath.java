/*
 * Represents a path as a list of RestrictionPathItem entries and exposes that list as the Item
 * attribute. PathRestriction's path field holds an object of this type, and this class has its own
 * builder that extends no parent builder.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@MappedNamespace(name = "common.capabilities")
@Getter
@NoArgsConstructor
public class RestrictionPath extends ODataType {

  private static final long serialVersionUID = 54L;
  public static final String Item = "Item";
  
    /**
     * NotNull makes Bean Validation reject a missing list, but an empty list passes. The setter
     * stores the reference it is given.
     */
    @Setter
  @Valid
  @NotNull
private List<RestrictionPathItem> item;

  @Override
  public RestrictionPath clone() throws CloneNotSupportedException {
    return (RestrictionPath) super.clone();
  }

  /**
   * Starts a new ordered map and emits the list reference unchanged under the Item key.
   */
  protected Map<String, Object> getODataTypeAttributes() {
    Map<String, Object> attributes = new LinkedHashMap<>();
    attributes.put(Item, item);
    return attributes;
  }

  public static RestrictionPathBuilder<?> builder() {
    return builder(new RestrictionPath());
  }

  public static RestrictionPathBuilder<?> builder(RestrictionPath instance) {
    return new RestrictionPathBuilder<>(instance);
  }

  public static class RestrictionPathBuilder<T extends RestrictionPathBuilder<T>> {
    private RestrictionPath instance;

    protected RestrictionPathBuilder(RestrictionPath instance) {
      this.instance = instance;
    }

    public RestrictionPath build() {
      return instance;
    }

    /**
     * Replaces the whole list; there is no method that adds a single item.
     */
    public T setItem(List<RestrictionPathItem> item) {
      instance.setItem(item);
      return (T) this;
    }
  }

}
