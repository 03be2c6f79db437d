// Stand-in for the odata4j fork's org.odata4j.edm.EdmEntityType: 0.7.0's entity type whose base type
// may be linked after building (a derived type is built from its own schema and joined to its base
// afterwards), so a type without keys and without a base yet is accepted; keys come from the root.
package org.odata4j.edm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.core4j.Enumerable;
import org.core4j.Func;
import org.core4j.Func1;
import org.core4j.Predicate1;
import org.odata4j.core.ImmutableList;
import org.odata4j.core.Named;

public class EdmEntityType extends EdmStructuralType {

  private final String alias;
  private final Boolean hasStream;
  private final List<String> keys;
  private final List<EdmNavigationProperty> navigationProperties;

  private EdmEntityType(String namespace, String alias, String name, Boolean hasStream, List<String> keys,
      EdmEntityType baseType, List<EdmProperty.Builder> properties, List<EdmNavigationProperty> navigationProperties,
      EdmDocumentation documentation, ImmutableList<EdmAnnotation<?>> annotations, Boolean isAbstract) {
    super(baseType, namespace, name, properties, documentation, annotations, isAbstract);
    this.alias = alias;
    this.hasStream = hasStream;
    this.keys = keys != null && !keys.isEmpty() ? keys : baseType == null ? conventionalKeys() : null;
    this.navigationProperties = navigationProperties;
  }

  /** A non-nullable simple "Id" property is the key of a root type that names none. */
  private List<String> conventionalKeys() {
    for (EdmProperty property : getDeclaredProperties()) {
      if (property.getName().equalsIgnoreCase("Id") && property.getType().isSimple() && !property.isNullable()) {
        List<String> conventional = new ArrayList<String>();
        conventional.add(property.getName());
        return conventional;
      }
    }
    return null;
  }

  @Override
  public EdmEntityType getBaseType() {
    return (EdmEntityType) super.getBaseType();
  }

  public String getAlias() {
    return alias;
  }

  public Boolean getHasStream() {
    return hasStream;
  }

  public String getFQAliasName() {
    return alias == null ? null : alias + "." + getName();
  }

  @Override
  public String toString() {
    return String.format("EdmEntityType[%s.%s,alias=%s]", getNamespace(), getName(), alias);
  }

  public Enumerable<EdmNavigationProperty> getDeclaredNavigationProperties() {
    return Enumerable.create(navigationProperties);
  }

  /** The base type's navigation properties first, then the declared ones. */
  public Enumerable<EdmNavigationProperty> getNavigationProperties() {
    if (isRootType()) {
      return getDeclaredNavigationProperties();
    }
    List<EdmNavigationProperty> all = new ArrayList<EdmNavigationProperty>(getBaseType().getNavigationProperties().toList());
    all.addAll(navigationProperties);
    return Enumerable.create(all);
  }

  public EdmNavigationProperty findNavigationProperty(String navPropertyName) {
    return find(getNavigationProperties().toList(), navPropertyName);
  }

  public EdmNavigationProperty findDeclaredNavigationProperty(String navPropertyName) {
    return find(navigationProperties, navPropertyName);
  }

  private static EdmNavigationProperty find(List<EdmNavigationProperty> navigationProperties, String navPropertyName) {
    for (EdmNavigationProperty navigationProperty : navigationProperties) {
      if (navigationProperty.getName().equals(navPropertyName)) {
        return navigationProperty;
      }
    }
    return null;
  }

  /** The declared keys, else those of the base type. */
  public List<String> getKeys() {
    if (keys != null && !keys.isEmpty()) {
      return keys;
    }
    return isRootType() ? keys : getBaseType().getKeys();
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static Builder newBuilder(EdmEntityType entityType, BuilderContext context) {
    return context.newBuilder(entityType, new Builder());
  }

  public static class Builder extends EdmStructuralType.Builder<EdmEntityType, Builder> implements Named {

    private String alias;
    private Boolean hasStream;
    private final List<String> keys = new ArrayList<String>();
    private final List<EdmNavigationProperty.Builder> navigationProperties = new ArrayList<EdmNavigationProperty.Builder>();
    private EdmEntityType.Builder baseTypeBuilder;
    private String baseTypeNameFQ;

    @Override
    Builder newBuilder(EdmEntityType entityType, BuilderContext context) {
      fillBuilder(entityType, context);
      context.register(entityType, this);
      this.alias = entityType.alias;
      this.hasStream = entityType.hasStream;
      if (entityType.keys != null) {
        this.keys.addAll(entityType.keys);
      }
      if (entityType.getBaseType() != null) {
        baseTypeBuilder = EdmEntityType.newBuilder(entityType.getBaseType(), context);
      }
      for (EdmNavigationProperty navigationProperty : entityType.navigationProperties) {
        this.navigationProperties.add(EdmNavigationProperty.newBuilder(navigationProperty, context));
      }
      return this;
    }

    @Override
    public EdmEntityType build() {
      return (EdmEntityType) _build();
    }

    @Override
    protected EdmEntityType buildImpl() {
      List<EdmNavigationProperty> builtNavigationProperties = new ArrayList<EdmNavigationProperty>();
      for (EdmNavigationProperty.Builder navigationProperty : navigationProperties) {
        builtNavigationProperties.add(navigationProperty.build());
      }
      EdmEntityType base = baseTypeBuilder != null ? baseTypeBuilder.build() : (EdmEntityType) baseType;
      return new EdmEntityType(namespace, alias, name, hasStream, new ArrayList<String>(keys), base, properties,
          builtNavigationProperties, getDocumentation(), ImmutableList.copyOf(getAnnotations()), isAbstract);
    }

    public Builder addNavigationProperties(EdmNavigationProperty.Builder... navigationProperties) {
      return addNavigationProperties(Arrays.asList(navigationProperties));
    }

    public Builder addNavigationProperties(List<EdmNavigationProperty.Builder> navigationProperties) {
      this.navigationProperties.addAll(navigationProperties);
      return this;
    }

    public Builder addKeys(List<String> keys) {
      this.keys.addAll(keys);
      return this;
    }

    public Builder addKeys(String... keys) {
      return addKeys(Arrays.asList(keys));
    }

    @Override
    public String getName() {
      return name;
    }

    public Builder setBaseType(EdmEntityType.Builder baseType) {
      this.baseTypeBuilder = baseType;
      return this;
    }

    public Builder setBaseType(String baseTypeName) {
      this.baseTypeNameFQ = baseTypeName;
      return this;
    }

    public Builder setAlias(String alias) {
      this.alias = alias;
      return this;
    }

    public Builder setHasStream(Boolean hasStream) {
      this.hasStream = hasStream;
      return this;
    }

    public String getAlias() {
      return alias;
    }

    public String getFQAliasName() {
      return alias == null ? null : alias + "." + getName();
    }

    public String getFQBaseTypeName() {
      if (baseTypeNameFQ != null) {
        return baseTypeNameFQ;
      }
      if (baseTypeBuilder != null) {
        return baseTypeBuilder.getFullyQualifiedTypeName();
      }
      return baseType != null ? baseType.getFullyQualifiedTypeName() : null;
    }

    public List<String> getKeys() {
      return keys;
    }

    public List<EdmNavigationProperty.Builder> getNavigationProperties() {
      return navigationProperties;
    }

    public Func<EdmEntityType> builtFunc() {
      return new Func<EdmEntityType>() {
        @Override
        public EdmEntityType apply() {
          return build();
        }
      };
    }

    public static Func1<EdmEntityType.Builder, String> func1_getFullyQualifiedTypeName() {
      return new Func1<EdmEntityType.Builder, String>() {
        @Override
        public String apply(Builder input) {
          return input.getFullyQualifiedTypeName();
        }
      };
    }

    public static Func1<EdmEntityType.Builder, String> func1_getFQAliasName() {
      return new Func1<EdmEntityType.Builder, String>() {
        @Override
        public String apply(Builder input) {
          return input.getFQAliasName();
        }
      };
    }

    public static Predicate1<Builder> pred1_hasAlias() {
      return new Predicate1<EdmEntityType.Builder>() {
        @Override
        public boolean apply(Builder input) {
          return input.getAlias() != null;
        }
      };
    }
  }
}
