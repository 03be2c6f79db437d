// Stand-in for the odata4j fork's org.odata4j.edm.EdmProperty: 0.7.0's property (type, facets, feed
// customization) plus the Collation facet.
package org.odata4j.edm;

import org.odata4j.core.ImmutableList;
import org.odata4j.core.Named;

public class EdmProperty extends EdmPropertyBase {

  /** Kind of collection: List, Bag, or Collection; the names are written into $metadata as they are. */
  public enum CollectionKind {
    NONE,
    List,
    Bag,
    Collection
  }

  private final EdmStructuralType declaringType;
  private final EdmType type;
  private final boolean nullable;
  private final Integer maxLength;
  private final Boolean unicode;
  private final Boolean fixedLength;
  private final String collation;
  private final String storeGeneratedPattern;
  private final String concurrencyMode;
  private final CollectionKind collectionKind;
  private final String defaultValue;
  private final Integer precision;
  private final Integer scale;
  private final String fcTargetPath;
  private final String fcContentKind;
  private final String fcKeepInContent;
  private final String fcEpmContentKind;
  private final String fcEpmKeepInContent;
  private final String fcNsPrefix;
  private final String fcNsUri;
  private final String mimeType;

  private EdmProperty(Builder builder, EdmType type) {
    super(builder.getDocumentation(), ImmutableList.copyOf(builder.getAnnotations()), builder.getName());
    this.type = type;
    this.declaringType = builder.declaringType;
    this.nullable = builder.nullable;
    this.maxLength = builder.maxLength;
    this.unicode = builder.unicode;
    this.fixedLength = builder.fixedLength;
    this.collation = builder.collation;
    this.storeGeneratedPattern = builder.storeGeneratedPattern;
    this.concurrencyMode = builder.concurrencyMode;
    this.collectionKind = builder.collectionKind;
    this.defaultValue = builder.defaultValue;
    this.precision = builder.precision;
    this.scale = builder.scale;
    this.fcTargetPath = builder.fcTargetPath;
    this.fcContentKind = builder.fcContentKind;
    this.fcKeepInContent = builder.fcKeepInContent;
    this.fcEpmContentKind = builder.fcEpmContentKind;
    this.fcEpmKeepInContent = builder.fcEpmKeepInContent;
    this.fcNsPrefix = builder.fcNsPrefix;
    this.fcNsUri = builder.fcNsUri;
    this.mimeType = builder.mimeType;
  }

  public EdmStructuralType getDeclaringType() {
    return declaringType;
  }

  public EdmType getType() {
    return type;
  }

  public boolean isNullable() {
    return nullable;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public Boolean getUnicode() {
    return unicode;
  }

  public Boolean getFixedLength() {
    return fixedLength;
  }

  public String getCollation() {
    return collation;
  }

  public String getStoreGeneratedPattern() {
    return storeGeneratedPattern;
  }

  public String getConcurrencyMode() {
    return concurrencyMode;
  }

  public CollectionKind getCollectionKind() {
    return collectionKind;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public Integer getPrecision() {
    return precision;
  }

  public Integer getScale() {
    return scale;
  }

  public String getFcTargetPath() {
    return fcTargetPath;
  }

  public String getFcContentKind() {
    return fcContentKind;
  }

  public String getFcKeepInContent() {
    return fcKeepInContent;
  }

  public String getFcEpmContentKind() {
    return fcEpmContentKind;
  }

  public String getFcEpmKeepInContent() {
    return fcEpmKeepInContent;
  }

  public String getFcNsPrefix() {
    return fcNsPrefix;
  }

  public String getFcNsUri() {
    return fcNsUri;
  }

  public String getMimeType() {
    return mimeType;
  }

  @Override
  public String toString() {
    return String.format("EdmProperty[%s,%s]", getName(), type);
  }

  public static EdmProperty.Builder newBuilder(String name) {
    return new Builder(name);
  }

  static Builder newBuilder(EdmProperty property, BuilderContext context) {
    return context.newBuilder(property, new Builder(property.getName()));
  }

  public static class Builder extends EdmPropertyBase.Builder<EdmProperty, Builder> implements Named {

    private EdmStructuralType declaringType;
    private EdmType type;
    private boolean nullable;
    private Integer maxLength;
    private Boolean unicode;
    private Boolean fixedLength;
    private String collation;
    private String storeGeneratedPattern;
    private String concurrencyMode;
    private CollectionKind collectionKind = CollectionKind.NONE;
    private String defaultValue;
    private Integer precision;
    private Integer scale;
    private String fcTargetPath;
    private String fcContentKind;
    private String fcKeepInContent;
    private String fcEpmContentKind;
    private String fcEpmKeepInContent;
    private String fcNsPrefix;
    private String fcNsUri;
    private String mimeType;
    private EdmType.Builder<?, ?> typeBuilder;
    private EdmProperty builtProperty;

    private Builder(String name) {
      super(name);
    }

    @Override
    Builder newBuilder(EdmProperty property, BuilderContext context) {
      this.declaringType = property.declaringType;
      this.type = property.type;
      this.nullable = property.nullable;
      this.maxLength = property.maxLength;
      this.unicode = property.unicode;
      this.fixedLength = property.fixedLength;
      this.collation = property.collation;
      this.storeGeneratedPattern = property.storeGeneratedPattern;
      this.concurrencyMode = property.concurrencyMode;
      this.collectionKind = property.collectionKind;
      this.defaultValue = property.defaultValue;
      this.precision = property.precision;
      this.scale = property.scale;
      this.fcTargetPath = property.fcTargetPath;
      this.fcContentKind = property.fcContentKind;
      this.fcKeepInContent = property.fcKeepInContent;
      this.fcEpmContentKind = property.fcEpmContentKind;
      this.fcEpmKeepInContent = property.fcEpmKeepInContent;
      this.fcNsPrefix = property.fcNsPrefix;
      this.fcNsUri = property.fcNsUri;
      this.mimeType = property.mimeType;
      if (type instanceof EdmStructuralType || type instanceof EdmCollectionType) {
        // the copy refers to the copied type, resolved by name once the model's builders exist
        this.typeBuilder = EdmType.newDeferredBuilder(type.getFullyQualifiedTypeName(), context.getDataServices());
        this.type = null;
      }
      setDocumentation(property.getDocumentation());
      return this;
    }

    public EdmProperty build() {
      if (builtProperty == null) {
        builtProperty = new EdmProperty(this, type != null ? type : typeBuilder.build());
      }
      return builtProperty;
    }

    public Builder setType(EdmType.Builder<?, ?> type) {
      this.typeBuilder = type;
      return this;
    }

    public Builder setDeclaringType(EdmStructuralType declaringType) {
      this.declaringType = declaringType;
      return this;
    }

    public Builder setType(EdmType type) {
      this.type = type;
      return this;
    }

    public Builder setNullable(boolean nullable) {
      this.nullable = nullable;
      return this;
    }

    public Builder setMaxLength(Integer maxLength) {
      this.maxLength = maxLength;
      return this;
    }

    public Builder setUnicode(Boolean unicode) {
      this.unicode = unicode;
      return this;
    }

    public Builder setFixedLength(Boolean fixedLength) {
      this.fixedLength = fixedLength;
      return this;
    }

    public Builder setCollation(String collation) {
      this.collation = collation;
      return this;
    }

    public Builder setStoreGeneratedPattern(String storeGeneratedPattern) {
      this.storeGeneratedPattern = storeGeneratedPattern;
      return this;
    }

    public Builder setConcurrencyMode(String concurrencyMode) {
      this.concurrencyMode = concurrencyMode;
      return this;
    }

    public Builder setCollectionKind(CollectionKind collectionKind) {
      this.collectionKind = collectionKind;
      return this;
    }

    public Builder setDefaultValue(String defaultValue) {
      this.defaultValue = defaultValue;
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

    public Builder setFcTargetPath(String fcTargetPath) {
      this.fcTargetPath = fcTargetPath;
      return this;
    }

    public Builder setFcContentKind(String fcContentKind) {
      this.fcContentKind = fcContentKind;
      return this;
    }

    public Builder setFcKeepInContent(String fcKeepInContent) {
      this.fcKeepInContent = fcKeepInContent;
      return this;
    }

    public Builder setFcEpmContentKind(String fcEpmContentKind) {
      this.fcEpmContentKind = fcEpmContentKind;
      return this;
    }

    public Builder setFcEpmKeepInContent(String fcEpmKeepInContent) {
      this.fcEpmKeepInContent = fcEpmKeepInContent;
      return this;
    }

    public Builder setFcNsPrefix(String fcNsPrefix) {
      this.fcNsPrefix = fcNsPrefix;
      return this;
    }

    public Builder setFcNsUri(String fcNsUri) {
      this.fcNsUri = fcNsUri;
      return this;
    }

    public Builder setMimeType(String mimeType) {
      this.mimeType = mimeType;
      return this;
    }

    public EdmType getType() {
      return type;
    }

  }
}
