// Stand-in for the odata4j fork's org.odata4j.edm.EdmStructuralType: 0.7.0's structural type (entity
// or complex) whose base type may be any structural type (complex types derive too) and may be set
// after the type was built (base types declared in another schema or file).
package org.odata4j.edm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.core4j.Enumerable;
import org.odata4j.core.ImmutableList;
import org.odata4j.core.Named;

public abstract class EdmStructuralType extends EdmNonSimpleType implements Named {

  private final String namespace;
  private final String name;
  private final List<EdmProperty> declaredProperties = new ArrayList<EdmProperty>();
  private final Boolean isAbstract;
  private EdmStructuralType baseType;

  protected EdmStructuralType(EdmStructuralType baseType, String namespace, String name, List<EdmProperty.Builder> declaredProperties,
      EdmDocumentation documentation, ImmutableList<EdmAnnotation<?>> annotations, Boolean isAbstract) {
    super(namespace + "." + name, documentation, annotations);
    this.baseType = baseType;
    this.namespace = namespace;
    this.name = name;
    this.isAbstract = isAbstract;
    if (declaredProperties != null) {
      for (EdmProperty.Builder property : declaredProperties) {
        this.declaredProperties.add(property.setDeclaringType(this).build());
      }
    }
  }

  public String getNamespace() {
    return namespace;
  }

  @Override
  public String getName() {
    return name;
  }

  public Boolean getIsAbstract() {
    return isAbstract;
  }

  public EdmStructuralType getBaseType() {
    return baseType;
  }

  /** Links the type to its base type once both are built. */
  public void setBaseType(EdmStructuralType baseType) {
    this.baseType = baseType;
  }

  public boolean isRootType() {
    return baseType == null;
  }

  public Enumerable<EdmProperty> getDeclaredProperties() {
    return Enumerable.create(declaredProperties);
  }

  /** The base type's properties first, then the declared ones. */
  public Enumerable<EdmProperty> getProperties() {
    if (baseType == null) {
      return getDeclaredProperties();
    }
    List<EdmProperty> all = new ArrayList<EdmProperty>(baseType.getProperties().toList());
    for (EdmProperty property : declaredProperties) {
      if (findIn(all, property.getName()) == null) {
        all.add(property);
      }
    }
    return Enumerable.create(all);
  }

  public EdmProperty findProperty(String propertyName) {
    return findIn(getProperties().toList(), propertyName);
  }

  public EdmProperty findDeclaredProperty(String propertyName) {
    return findIn(declaredProperties, propertyName);
  }

  private static EdmProperty findIn(List<EdmProperty> properties, String propertyName) {
    for (EdmProperty property : properties) {
      if (property.getName().equals(propertyName)) {
        return property;
      }
    }
    return null;
  }

  public abstract static class Builder<T, TBuilder> extends EdmType.Builder<T, TBuilder> {

    protected String namespace;
    protected String name;
    protected final List<EdmProperty.Builder> properties = new ArrayList<EdmProperty.Builder>();
    protected Boolean isAbstract;
    protected EdmStructuralType baseType;

    protected void fillBuilder(EdmStructuralType structuralType, BuilderContext context) {
      for (EdmProperty property : structuralType.declaredProperties) {
        this.properties.add(EdmProperty.newBuilder(property, context));
      }
      this.namespace = structuralType.namespace;
      this.name = structuralType.name;
      this.isAbstract = structuralType.isAbstract;
      this.baseType = structuralType.baseType;
      setDocumentation(structuralType.getDocumentation());
    }

    @SuppressWarnings("unchecked")
    public TBuilder setNamespace(String namespace) {
      this.namespace = namespace;
      return (TBuilder) this;
    }

    @SuppressWarnings("unchecked")
    public TBuilder setName(String name) {
      this.name = name;
      return (TBuilder) this;
    }

    @SuppressWarnings("unchecked")
    public TBuilder addProperties(List<EdmProperty.Builder> properties) {
      this.properties.addAll(properties);
      return (TBuilder) this;
    }

    public TBuilder addProperties(EdmProperty.Builder... properties) {
      return addProperties(Arrays.asList(properties));
    }

    @SuppressWarnings("unchecked")
    public TBuilder setIsAbstract(Boolean isAbstract) {
      this.isAbstract = isAbstract;
      return (TBuilder) this;
    }

    public String getNamespace() {
      return namespace;
    }

    public String getFullyQualifiedTypeName() {
      return namespace + "." + name;
    }

    public List<EdmProperty.Builder> getProperties() {
      return properties;
    }

    public EdmProperty.Builder findProperty(String propertyName) {
      for (EdmProperty.Builder property : properties) {
        if (propertyName.equals(property.getName())) {
          return property;
        }
      }
      return null;
    }
  }
}
