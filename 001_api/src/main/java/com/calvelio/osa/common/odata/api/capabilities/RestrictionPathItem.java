/*
 * Describes one element of a restriction path by a required name plus an optional namespace, type
 * name and type namespace, and exposes all four as OData attributes. It extends ODataType
 * directly, so its attribute map and builder stand alone. RestrictionPath holds a list of these
 * items.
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
import java.util.Map;

@MappedNamespace(name = "common.capabilities")
@Getter
@NoArgsConstructor
public class RestrictionPathItem extends ODataType {

  private static final long serialVersionUID = 54L;
  public static final String Name = "Name";
  public static final String Namespace = "Namespace";
  public static final String TypeName = "TypeName";
  public static final String TypeNamespace = "TypeNamespace";
  
    /**
     * Only name carries NotNull. The other three fields may stay null and are then emitted as null
     * values.
     */
    @Setter
  @Valid
  @NotNull
private String name;
    @Setter
  @Valid
private String namespace;
    @Setter
  @Valid
private String typeName;
    @Setter
  @Valid
private String typeNamespace;

  @Override
  public RestrictionPathItem clone() throws CloneNotSupportedException {
    return (RestrictionPathItem) super.clone();
  }

  /**
   * Builds a new ordered map in a fixed key order. For name "a" with nothing else set, the result
   * is Name=a, Namespace=null, TypeName=null, TypeNamespace=null.
   */
  protected Map<String, Object> getODataTypeAttributes() {
    Map<String, Object> attributes = new LinkedHashMap<>();
    attributes.put(Name, name);
    attributes.put(Namespace, namespace);
    attributes.put(TypeName, typeName);
    attributes.put(TypeNamespace, typeNamespace);
    return attributes;
  }

  public static RestrictionPathItemBuilder<?> builder() {
    return builder(new RestrictionPathItem());
  }

  public static RestrictionPathItemBuilder<?> builder(RestrictionPathItem instance) {
    return new RestrictionPathItemBuilder<>(instance);
  }

  /**
   * Setters return T so calls can be chained. build() returns the wrapped object, so using one
   * builder for two items yields the same object twice.
   */
  public static class RestrictionPathItemBuilder<T extends RestrictionPathItemBuilder<T>> {
    private RestrictionPathItem instance;

    protected RestrictionPathItemBuilder(RestrictionPathItem instance) {
      this.instance = instance;
    }

    public RestrictionPathItem build() {
      return instance;
    }

    public T setName(String name) {
      instance.setName(name);
      return (T) this;
    }

    public T setNamespace(String namespace) {
      instance.setNamespace(namespace);
      return (T) this;
    }

    public T setTypeName(String typeName) {
      instance.setTypeName(typeName);
      return (T) this;
    }

    public T setTypeNamespace(String typeNamespace) {
      instance.setTypeNamespace(typeNamespace);
      return (T) this;
    }
  }

}
