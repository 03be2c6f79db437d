/*
 * Abstract base for restrictions tied to a RestrictionPath. It adds the Path attribute to the map
 * that Restriction starts, and provides the builder layer that every path-based builder extends.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

@MappedNamespace(name = "common.capabilities")
@Getter
public abstract class PathRestriction extends Restriction {

  private static final long serialVersionUID = 54L;
  public static final String Path = "Path";
  
    /**
     * Protected, so subclasses can read it directly. It is marked NotNull, but nothing enforces
     * that before validation runs.
     */
    @Setter
  @Valid
  @NotNull
protected RestrictionPath path;

  @Override
  public PathRestriction clone() throws CloneNotSupportedException {
    return (PathRestriction) super.clone();
  }

  @Override
  protected Map<String, Object> getODataTypeAttributes() {
    Map<String, Object> attributes = super.getODataTypeAttributes();
    attributes.put(Path, path);
    return attributes;
  }

  /**
   * Keeps its own typed reference because the parent builder's field is private. Subclass builders
   * pass the same instance up, so every layer writes to one object.
   */
  public static class PathRestrictionBuilder<T extends PathRestrictionBuilder<T>>
      extends Restriction.RestrictionBuilder<T> {
    private PathRestriction instance;

    protected PathRestrictionBuilder(PathRestriction instance) {
      super(instance);
      this.instance = instance;
    }

    @Override
    public PathRestriction build() {
      return instance;
    }

    public T setPath(RestrictionPath path) {
      instance.setPath(path);
      return (T) this;
    }
  }
}
