// Stand-in for the odata4j fork's org.odata4j.edm.EdmFunctionImport: 0.7.0's function import plus
// IsComposable, IsBindable and the fully qualified name (namespace of the schema + name).
package org.odata4j.edm;

import java.util.ArrayList;
import java.util.List;

import org.odata4j.core.ImmutableList;

public class EdmFunctionImport extends EdmItem {

  private final String name;
  private final String functionFQN;
  private final EdmEntitySet entitySet;
  private final EdmType returnType;
  private final String httpMethod;
  private final Boolean composable;
  private final Boolean bindable;
  private final ImmutableList<EdmFunctionParameter> parameters;

  private EdmFunctionImport(String name, String functionFQN, EdmEntitySet entitySet, EdmType returnType, String httpMethod,
      Boolean composable, Boolean bindable, ImmutableList<EdmFunctionParameter> parameters, EdmDocumentation documentation,
      ImmutableList<EdmAnnotation<?>> annotations) {
    super(documentation, annotations);
    this.name = name;
    this.functionFQN = functionFQN;
    this.entitySet = entitySet;
    this.returnType = returnType;
    this.httpMethod = httpMethod;
    this.composable = composable;
    this.bindable = bindable;
    this.parameters = parameters;
  }

  public String getName() {
    return name;
  }

  /** Namespace-qualified name, e.g. "Model.Books_FindByAuthor"; the name when none was set. */
  public String getFunctionFQN() {
    return functionFQN != null ? functionFQN : name;
  }

  public EdmEntitySet getEntitySet() {
    return entitySet;
  }

  public EdmType getReturnType() {
    return returnType;
  }

  public String getHttpMethod() {
    return httpMethod;
  }

  public Boolean isComposable() {
    return composable;
  }

  public Boolean isBindable() {
    return bindable;
  }

  public List<EdmFunctionParameter> getParameters() {
    return parameters;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  static Builder newBuilder(EdmFunctionImport functionImport, BuilderContext context) {
    return context.newBuilder(functionImport, new Builder());
  }

  public static class Builder extends EdmItem.Builder<EdmFunctionImport, Builder> {

    private String name;
    private String functionFQN;
    private EdmEntitySet.Builder entitySet;
    private String entitySetName;
    private EdmType returnType;
    private EdmType.Builder<?, ?> returnTypeBuilder;
    private String returnTypeName;
    private String httpMethod;
    private Boolean composable;
    private Boolean bindable;
    private boolean isCollection;
    private final List<EdmFunctionParameter.Builder> parameters = new ArrayList<EdmFunctionParameter.Builder>();

    @Override
    Builder newBuilder(EdmFunctionImport functionImport, BuilderContext context) {
      for (EdmFunctionParameter parameter : functionImport.parameters) {
        parameters.add(EdmFunctionParameter.newBuilder(parameter, context));
      }
      this.name = functionImport.name;
      this.functionFQN = functionImport.functionFQN;
      this.entitySet = functionImport.entitySet != null ? EdmEntitySet.newBuilder(functionImport.entitySet, context) : null;
      this.returnType = functionImport.returnType;
      this.httpMethod = functionImport.httpMethod;
      this.composable = functionImport.composable;
      this.bindable = functionImport.bindable;
      setDocumentation(functionImport.getDocumentation());
      return this;
    }

    public EdmFunctionImport build() {
      List<EdmFunctionParameter> builtParameters = new ArrayList<EdmFunctionParameter>();
      for (EdmFunctionParameter.Builder parameter : parameters) {
        builtParameters.add(parameter.build());
      }
      EdmType type = returnType != null ? returnType : returnTypeBuilder != null ? returnTypeBuilder.build() : null;
      return new EdmFunctionImport(name, functionFQN, entitySet == null ? null : entitySet.build(), type, httpMethod,
          composable, bindable, ImmutableList.copyOf(builtParameters), getDocumentation(), ImmutableList.copyOf(getAnnotations()));
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setFunctionFQN(String functionFQN) {
      this.functionFQN = functionFQN;
      return this;
    }

    public Builder setEntitySet(EdmEntitySet.Builder entitySet) {
      this.entitySet = entitySet;
      return this;
    }

    public Builder setReturnType(EdmType returnType) {
      this.returnType = returnType;
      return this;
    }

    public Builder setReturnType(EdmType.Builder<?, ?> returnType) {
      this.returnTypeBuilder = returnType;
      return this;
    }

    public Builder setHttpMethod(String httpMethod) {
      this.httpMethod = httpMethod;
      return this;
    }

    public Builder setComposable(Boolean composable) {
      this.composable = composable;
      return this;
    }

    public Builder setBindable(Boolean bindable) {
      this.bindable = bindable;
      return this;
    }

    public Builder addParameters(EdmFunctionParameter.Builder... parameters) {
      for (EdmFunctionParameter.Builder parameter : parameters) {
        this.parameters.add(parameter);
      }
      return this;
    }

    public Builder addParameters(List<EdmFunctionParameter.Builder> parameters) {
      this.parameters.addAll(parameters);
      return this;
    }

    public String getEntitySetName() {
      return entitySetName;
    }

    public Builder setEntitySetName(String entitySetName) {
      this.entitySetName = entitySetName;
      return this;
    }

    public String getReturnTypeName() {
      return returnTypeName;
    }

    public Builder setReturnTypeName(String returnTypeName) {
      this.returnTypeName = returnTypeName;
      return this;
    }

    public boolean isCollection() {
      return isCollection;
    }

    public Builder setIsCollection(boolean isCollection) {
      this.isCollection = isCollection;
      return this;
    }

    public String getName() {
      return name;
    }

    public String getHttpMethod() {
      return httpMethod;
    }

    public List<EdmFunctionParameter.Builder> getParameters() {
      return parameters;
    }
  }
}
