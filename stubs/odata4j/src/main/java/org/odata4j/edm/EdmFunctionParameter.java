// Stand-in for the odata4j fork's org.odata4j.edm.EdmFunctionParameter: 0.7.0's function parameter
// plus the facets MaxLength, Precision, Scale and whether it is bound.
package org.odata4j.edm;

import org.odata4j.core.ImmutableList;

public class EdmFunctionParameter extends EdmItem {

  public enum Mode {
    In, Out, InOut;
  }

  private final String name;
  private final EdmType type;
  private final Mode mode;
  private final Boolean nullable;
  private final Integer maxLength;
  private final Integer precision;
  private final Integer scale;
  private final boolean bound;

  private EdmFunctionParameter(String name, EdmType type, Mode mode, Boolean nullable, Integer maxLength, Integer precision,
      Integer scale, boolean bound, EdmDocumentation documentation, ImmutableList<EdmAnnotation<?>> annotations) {
    super(documentation, annotations);
    this.name = name;
    this.type = type;
    this.mode = mode;
    this.nullable = nullable;
    this.maxLength = maxLength;
    this.precision = precision;
    this.scale = scale;
    this.bound = bound;
  }

  public String getName() {
    return name;
  }

  public EdmType getType() {
    return type;
  }

  public Mode getMode() {
    return mode;
  }

  public Boolean isNullable() {
    return nullable;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public Integer getPrecision() {
    return precision;
  }

  public Integer getScale() {
    return scale;
  }

  public boolean isBound() {
    return bound;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static Builder newBuilder(EdmFunctionParameter functionParameter, BuilderContext context) {
    return context.newBuilder(functionParameter, new Builder());
  }

  public static class Builder extends EdmItem.Builder<EdmFunctionParameter, Builder> {

    private String name;
    private EdmType type;
    private EdmType.Builder<?, ?> typeBuilder;
    private Mode mode;
    private Boolean nullable;
    private Integer maxLength;
    private Integer precision;
    private Integer scale;
    private boolean bound;

    @Override
    Builder newBuilder(EdmFunctionParameter parameter, BuilderContext context) {
      return setName(parameter.name).setType(parameter.type).setMode(parameter.mode).setNullable(parameter.nullable)
          .setMaxLength(parameter.maxLength).setPrecision(parameter.precision).setScale(parameter.scale).setBound(parameter.bound);
    }

    public EdmFunctionParameter build() {
      return new EdmFunctionParameter(name, typeBuilder != null ? typeBuilder.build() : type, mode, nullable, maxLength,
          precision, scale, bound, getDocumentation(), ImmutableList.copyOf(getAnnotations()));
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setType(EdmType type) {
      this.type = type;
      return this;
    }

    public Builder setType(EdmType.Builder<?, ?> typeBuilder) {
      this.typeBuilder = typeBuilder;
      return this;
    }

    public Builder setMode(Mode mode) {
      this.mode = mode;
      return this;
    }

    public Builder setNullable(Boolean nullable) {
      this.nullable = nullable;
      return this;
    }

    public Builder setMaxLength(Integer maxLength) {
      this.maxLength = maxLength;
      return this;
    }

    public Builder setPrecision(Integer precision) {
      this.precision = precision;
      return this;
    }

    public Builder setScale(Integer scale) {
      this.scale = scale;
      return this;
    }

    public Builder setBound(boolean bound) {
      this.bound = bound;
      return this;
    }

    public Builder input(String name, EdmType type) {
      this.mode = Mode.In;
      this.name = name;
      this.type = type;
      return this;
    }
  }
}
