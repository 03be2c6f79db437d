// Stand-in for the odata4j fork's org.odata4j.edm.EdmSchema: 0.7.0's schema plus its enum types.
package org.odata4j.edm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.odata4j.core.ImmutableList;

public class EdmSchema extends EdmItem {

  private final String namespace;
  private final String alias;
  private final ImmutableList<EdmEntityType> entityTypes;
  private final ImmutableList<EdmComplexType> complexTypes;
  private final ImmutableList<EdmEnumType> enumTypes;
  private final ImmutableList<EdmAssociation> associations;
  private final ImmutableList<EdmEntityContainer> entityContainers;

  private EdmSchema(String namespace, String alias, ImmutableList<EdmEntityType> entityTypes,
      ImmutableList<EdmComplexType> complexTypes, ImmutableList<EdmEnumType> enumTypes,
      ImmutableList<EdmAssociation> associations, ImmutableList<EdmEntityContainer> entityContainers,
      EdmDocumentation documentation, ImmutableList<EdmAnnotation<?>> annotations) {
    super(documentation, annotations);
    this.namespace = namespace;
    this.alias = alias;
    this.entityTypes = entityTypes;
    this.complexTypes = complexTypes;
    this.enumTypes = enumTypes;
    this.associations = associations;
    this.entityContainers = entityContainers;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getAlias() {
    return alias;
  }

  public List<EdmEntityType> getEntityTypes() {
    return entityTypes;
  }

  public List<EdmComplexType> getComplexTypes() {
    return complexTypes;
  }

  public List<EdmEnumType> getEnumTypes() {
    return enumTypes;
  }

  public List<EdmAssociation> getAssociations() {
    return associations;
  }

  public List<EdmEntityContainer> getEntityContainers() {
    return entityContainers;
  }

  public EdmEntityContainer findEntityContainer(String name) {
    for (EdmEntityContainer container : entityContainers) {
      if (container.getName().equals(name)) {
        return container;
      }
    }
    return null;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  static Builder newBuilder(EdmSchema schema, BuilderContext context) {
    return context.newBuilder(schema, new Builder());
  }

  public static class Builder extends EdmItem.Builder<EdmSchema, Builder> {

    private String namespace;
    private String alias;
    private final List<EdmEntityType.Builder> entityTypes = new ArrayList<EdmEntityType.Builder>();
    private final List<EdmComplexType.Builder> complexTypes = new ArrayList<EdmComplexType.Builder>();
    private final List<EdmEnumType.Builder> enumTypes = new ArrayList<EdmEnumType.Builder>();
    private final List<EdmAssociation.Builder> associations = new ArrayList<EdmAssociation.Builder>();
    private final List<EdmEntityContainer.Builder> entityContainers = new ArrayList<EdmEntityContainer.Builder>();

    @Override
    Builder newBuilder(EdmSchema schema, BuilderContext context) {
      for (EdmEntityContainer container : schema.entityContainers) {
        entityContainers.add(EdmEntityContainer.newBuilder(container, context));
      }
      for (EdmComplexType complexType : schema.complexTypes) {
        complexTypes.add(EdmComplexType.newBuilder(complexType, context));
      }
      for (EdmEnumType enumType : schema.enumTypes) {
        enumTypes.add(EdmEnumType.newBuilder(enumType, context));
      }
      for (EdmEntityType entityType : schema.entityTypes) {
        entityTypes.add(EdmEntityType.newBuilder(entityType, context));
      }
      for (EdmAssociation association : schema.associations) {
        associations.add(EdmAssociation.newBuilder(association, context));
      }
      this.namespace = schema.namespace;
      this.alias = schema.alias;
      return this;
    }

    public EdmSchema build() {
      List<EdmEntityContainer> builtContainers = new ArrayList<EdmEntityContainer>();
      for (EdmEntityContainer.Builder container : entityContainers) {
        builtContainers.add(container.build());
      }
      List<EdmComplexType> builtComplexTypes = new ArrayList<EdmComplexType>();
      for (EdmComplexType.Builder complexType : complexTypes) {
        builtComplexTypes.add(complexType.build());
      }
      List<EdmEnumType> builtEnumTypes = new ArrayList<EdmEnumType>();
      for (EdmEnumType.Builder enumType : enumTypes) {
        builtEnumTypes.add(enumType.build());
      }
      List<EdmEntityType> builtEntityTypes = new ArrayList<EdmEntityType>();
      for (EdmEntityType.Builder entityType : entityTypes) {
        builtEntityTypes.add(entityType.build());
      }
      List<EdmAssociation> builtAssociations = new ArrayList<EdmAssociation>();
      for (EdmAssociation.Builder association : associations) {
        builtAssociations.add(association.build());
      }
      return new EdmSchema(namespace, alias, ImmutableList.copyOf(builtEntityTypes), ImmutableList.copyOf(builtComplexTypes),
          ImmutableList.copyOf(builtEnumTypes), ImmutableList.copyOf(builtAssociations), ImmutableList.copyOf(builtContainers),
          getDocumentation(), ImmutableList.copyOf(getAnnotations()));
    }

    public Builder setNamespace(String namespace) {
      this.namespace = namespace;
      return this;
    }

    public Builder setAlias(String alias) {
      this.alias = alias;
      return this;
    }

    public Builder addEntityTypes(Collection<EdmEntityType.Builder> entityTypes) {
      this.entityTypes.addAll(entityTypes);
      return this;
    }

    public Builder addEntityTypes(EdmEntityType.Builder... entityTypes) {
      return addEntityTypes(Arrays.asList(entityTypes));
    }

    public Builder addComplexTypes(Collection<EdmComplexType.Builder> complexTypes) {
      this.complexTypes.addAll(complexTypes);
      return this;
    }

    public Builder addEnumTypes(Collection<EdmEnumType.Builder> enumTypes) {
      this.enumTypes.addAll(enumTypes);
      return this;
    }

    public Builder addAssociations(Collection<EdmAssociation.Builder> associations) {
      this.associations.addAll(associations);
      return this;
    }

    public Builder addEntityContainers(EdmEntityContainer.Builder... entityContainers) {
      return addEntityContainers(Arrays.asList(entityContainers));
    }

    public Builder addEntityContainers(Collection<EdmEntityContainer.Builder> entityContainers) {
      this.entityContainers.addAll(entityContainers);
      return this;
    }

    public Iterable<EdmComplexType.Builder> getComplexTypes() {
      return complexTypes;
    }

    public List<EdmEnumType.Builder> getEnumTypes() {
      return enumTypes;
    }

    public List<EdmEntityType.Builder> getEntityTypes() {
      return entityTypes;
    }

    public List<EdmAssociation.Builder> getAssociations() {
      return associations;
    }

    public List<EdmEntityContainer.Builder> getEntityContainers() {
      return entityContainers;
    }

    public String getNamespace() {
      return namespace;
    }

    public EdmEntityContainer.Builder findEntityContainer(String name) {
      for (EdmEntityContainer.Builder container : entityContainers) {
        if (container.getName().equals(name)) {
          return container;
        }
      }
      return null;
    }
  }
}
