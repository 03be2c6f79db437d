// Stand-in for the odata4j fork's org.odata4j.edm.EdmEnumType: an OData V3 enum type (namespace,
// name, underlying integral type, IsFlags, members).
package org.odata4j.edm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.odata4j.core.ImmutableList;

public class EdmEnumType extends EdmNonSimpleType {

  private final String namespace;
  private final String name;
  private final String baseType;
  private final Boolean isFlags;
  private final List<EdmMember> members;

  public EdmEnumType(String namespace, String name, String baseType, Boolean isFlags, List<EdmMember> members,
      EdmDocumentation documentation, ImmutableList<EdmAnnotation<?>> annotations) {
    super(namespace + "." + name, documentation, annotations);
    this.namespace = namespace;
    this.name = name;
    this.baseType = baseType;
    this.isFlags = isFlags;
    this.members = Collections.unmodifiableList(new ArrayList<EdmMember>(members));
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }

  /** The underlying type, e.g. "Edm.Int32". */
  public String getBaseType() {
    return baseType;
  }

  public Boolean getIsFlags() {
    return isFlags;
  }

  public List<EdmMember> getMembers() {
    return members;
  }

  /** The member with the given name, or null. */
  public EdmMember findMember(String memberName) {
    for (EdmMember member : members) {
      if (member.getName().equals(memberName)) {
        return member;
      }
    }
    return null;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  static Builder newBuilder(EdmEnumType enumType, BuilderContext context) {
    return context.newBuilder(enumType, new Builder());
  }

  public static class Builder extends EdmType.Builder<EdmEnumType, Builder> {

    private String namespace;
    private String name;
    private String baseType;
    private Boolean isFlags;
    private final List<EdmMember> members = new ArrayList<EdmMember>();

    @Override
    Builder newBuilder(EdmEnumType enumType, BuilderContext context) {
      fillBuilder(enumType);
      context.register(enumType, this);
      return this;
    }

    private void fillBuilder(EdmEnumType enumType) {
      this.namespace = enumType.getNamespace();
      this.name = enumType.getName();
      this.baseType = enumType.getBaseType();
      this.isFlags = enumType.getIsFlags();
      this.members.addAll(enumType.getMembers());
      setDocumentation(enumType.getDocumentation());
      List<EdmAnnotation<?>> annotations = new ArrayList<EdmAnnotation<?>>();
      for (Object annotation : enumType.getAnnotations()) {
        if (annotation instanceof EdmAnnotation) {
          annotations.add((EdmAnnotation<?>) annotation);
        }
      }
      setAnnotations(annotations);
    }

    public Builder setNamespace(String namespace) {
      this.namespace = namespace;
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setBaseType(String baseType) {
      this.baseType = baseType;
      return this;
    }

    public Builder setIsFlags(Boolean isFlags) {
      this.isFlags = isFlags;
      return this;
    }

    public Builder addMembers(Collection<EdmMember> members) {
      this.members.addAll(members);
      return this;
    }

    public String getNamespace() {
      return namespace;
    }

    public String getName() {
      return name;
    }

    public String getFullyQualifiedTypeName() {
      return namespace + "." + name;
    }

    @Override
    public EdmEnumType build() {
      return (EdmEnumType) _build();
    }

    @Override
    protected EdmType buildImpl() {
      return new EdmEnumType(namespace, name, baseType, isFlags, members, getDocumentation(),
          ImmutableList.copyOf(getAnnotations()));
    }
  }
}
