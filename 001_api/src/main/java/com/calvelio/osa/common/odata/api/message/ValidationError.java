package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.common.odata.api.capabilities.RestrictionPath;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common.message")
public class ValidationError extends ODataType {

  private static final long serialVersionUID = 54L;

  public static final String Message = "Message";

  public static final String Path = "Path";

  @Valid @NotNull private String message;

  @Valid @NotNull private RestrictionPath path;

  /**
   * Human readable message for the problem.
   *
   * @param message to set
   */
  public void setMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return this.message;
  }

  public void setPath(RestrictionPath path) {
    this.path = path;
  }

  public RestrictionPath getPath() {
    return this.path;
  }

  @Override
  public ValidationError clone() throws CloneNotSupportedException {
    return (ValidationError) super.clone();
  }

  @Override
  protected Map<String, Object> getODataTypeAttributes() {
    Map<String, Object> attributes = new LinkedHashMap<>();
    // Insertion order puts Message before Path. Both keys are present even when their values are
    // null.
    attributes.put(Message, this.message);
    attributes.put(Path, this.path);
    return attributes;
  }

  /**
   * Helper method to create builders to initialize instances
   * @return builder instance
   */
  public static ValidationErrorBuilder<?> builder() {
    return builder(new ValidationError());
  }

  /**
   * Helper method to update existing instances
   * @param instance to update
   * @return builder instance
   */
  public static ValidationErrorBuilder<?> builder(ValidationError instance) {
    // Edits the given instance in place, and build() returns that same object.
    return new ValidationErrorBuilder<>(instance);
  }

  /**
   * Builder part of structural type "ValidationError" to initialize and update instances.
   * @param <T> builder type
   */
  public static class ValidationErrorBuilder<T extends ValidationErrorBuilder<T>> {

    private ValidationError instance;

    protected ValidationErrorBuilder(ValidationError instance) {
      this.instance = instance;
    }

    /**
     * Finishes building and returns built instance
     * @return instance
     */
    public ValidationError build() {
      return instance;
    }

    public T setMessage(String message) {
      instance.setMessage(message);
      // This cast is unchecked. It holds only when a subclass declares itself as T.
      return (T) this;
    }

    public T setPath(RestrictionPath path) {
      instance.setPath(path);
      return (T) this;
    }
  }
}
