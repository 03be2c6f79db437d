/*
 * Carries one flag saying whether requests need an authenticated user, and exposes it as an OData
 * attribute. Unlike the restriction types it extends ODataType directly, so its attribute map
 * starts empty here and its builder has no parent builder.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common.capabilities")
@Getter
@NoArgsConstructor
public class RequestCapabilities extends ODataType {

  private static final long serialVersionUID = 54L;
  public static final String AuthenticatedUserRequired = "AuthenticatedUserRequired";
  
    @Setter
  @Valid
private Boolean authenticatedUserRequired;

  @Override
  public RequestCapabilities clone() throws CloneNotSupportedException {
    return (RequestCapabilities) super.clone();
  }

  /**
   * Creates a new LinkedHashMap instead of calling a parent method. An unset flag is stored as
   * AuthenticatedUserRequired=null, not false.
   */
  protected Map<String, Object> getODataTypeAttributes() {
    Map<String, Object> attributes = new LinkedHashMap<>();
    attributes.put(AuthenticatedUserRequired, authenticatedUserRequired);
    return attributes;
  }

  public static RequestCapabilitiesBuilder<?> builder() {
    return builder(new RequestCapabilities());
  }

  public static RequestCapabilitiesBuilder<?> builder(RequestCapabilities instance) {
    return new RequestCapabilitiesBuilder<>(instance);
  }

  /**
   * Declared with a self type like the other builders, so setters of a subclass builder could
   * return that subclass type. build() returns the wrapped instance, not a copy.
   */
  public static class RequestCapabilitiesBuilder<T extends RequestCapabilitiesBuilder<T>> {
    private RequestCapabilities instance;

    protected RequestCapabilitiesBuilder(RequestCapabilities instance) {
      this.instance = instance;
    }

    public RequestCapabilities build() {
      return instance;
    }

    public T setAuthenticatedUserRequired(Boolean authenticatedUserRequired) {
      instance.setAuthenticatedUserRequired(authenticatedUserRequired);
      return (T) this;
    }
  }

}
