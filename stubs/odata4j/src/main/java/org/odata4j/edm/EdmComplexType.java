// Stand-in for the odata4j fork's org.odata4j.edm.EdmComplexType: 0.7.0's complex type with a base
// (complex) type, given by builder or by name.
package org.odata4j.edm;

import java.util.List;

import org.odata4j.core.ImmutableList;

public class EdmComplexType extends EdmStructuralType {

  private EdmComplexType(EdmComplexType baseType, String namespace, String name, List<EdmProperty.Builder> properties,
      EdmDocumentation documentation, ImmutableList<EdmAnnotation<?>> annotations, Boolean isAbstract) {
    super(baseType, namespace, name, properties, documentation, annotations, isAbstract);
  }

  @Override
  public EdmComplexType getBaseType() {
    return (EdmComplexType) super.getBaseType();
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  static Builder newBuilder(EdmComplexType complexType, BuilderContext context) {
    return context.newBuilder(complexType, new Builder());
  }

  public static class Builder extends EdmStructuralType.Builder<EdmComplexType, Builder> {

    private EdmComplexType.Builder baseTypeBuilder;
    private String baseTypeName;

    @Override
    Builder newBuilder(EdmComplexType complexType, BuilderContext context) {
      fillBuilder(complexType, context);
      context.register(complexType, this);
      if (complexType.getBaseType() != null) {
        baseTypeBuilder = EdmComplexType.newBuilder(complexType.getBaseType(), context);
      }
      return this;
    }

    public Builder setBaseType(EdmComplexType.Builder baseType) {
      this.baseTypeBuilder = baseType;
      return this;
    }

    /** The fully qualified name of the base type, linked to its builder later. */
    public Builder setBaseType(String baseTypeName) {
      this.baseTypeName = baseTypeName;
      return this;
    }

    public String getFQBaseTypeName() {
      if (baseTypeName != null) {
        return baseTypeName;
      }
      if (baseTypeBuilder != null) {
        return baseTypeBuilder.getFullyQualifiedTypeName();
      }
      return baseType != null ? baseType.getFullyQualifiedTypeName() : null;
    }

    @Override
    public EdmComplexType build() {
      return (EdmComplexType) _build();
    }

    @Override
    protected EdmType buildImpl() {
      EdmComplexType base = baseTypeBuilder != null ? baseTypeBuilder.build() : (EdmComplexType) baseType;
      return new EdmComplexType(base, namespace, name, properties, getDocumentation(),
          ImmutableList.copyOf(getAnnotations()), isAbstract);
    }
  }
}
