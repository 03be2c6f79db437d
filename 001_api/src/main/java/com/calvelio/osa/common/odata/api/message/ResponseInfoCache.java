package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@MappedNamespace(name = "common.message")
public class ResponseInfoCache extends ODataType {

  /**
   * Changing this value makes instances serialized under it fail to deserialize.
   */
  private static final long serialVersionUID = 54L;

  public static final String Versions = "Versions";

  @Valid private List<CacheContainerVersionList> versions;

  /**
   * List of cache versions.
   *
   * @param versions to set
   */
  public void setVersions(List<CacheContainerVersionList> versions) {
    // The list is kept by reference, so changes the caller makes to it are visible here.
    this.versions = versions;
  }

  public List<CacheContainerVersionList> getVersions() {
    return this.versions;
  }

  @Override
  public ResponseInfoCache clone() throws CloneNotSupportedException {
    return (ResponseInfoCache) super.clone();
  }

  @Override
  protected Map<String, Object> getODataTypeAttributes() {
    // Holds one entry, which is put even when versions is null.
    Map<String, Object> attributes = new LinkedHashMap<>();
    attributes.put(Versions, this.versions);
    return attributes;
  }

  /**
   * Helper method to create builders to initialize instances
   * @return builder instance
   */
  public static ResponseInfoCacheBuilder<?> builder() {
    return builder(new ResponseInfoCache());
  }

  /**
   * Helper method to update existing instances
   * @param instance to update
   * @return builder instance
   */
  public static ResponseInfoCacheBuilder<?> builder(ResponseInfoCache instance) {
    // Writes through to the given instance; no copy is made.
    return new ResponseInfoCacheBuilder<>(instance);
  }

  /**
   * Builder part of structural type "ResponseInfoCache" to initialize and update instances.
   * @param <T> builder type
   */
  public static class ResponseInfoCacheBuilder<T extends ResponseInfoCacheBuilder<T>> {

    private ResponseInfoCache instance;

    protected ResponseInfoCacheBuilder(ResponseInfoCache instance) {
      this.instance = instance;
    }

    /**
     * Finishes building and returns built instance
     * @return instance
     */
    public ResponseInfoCache build() {
      return instance;
    }

    public T setVersions(List<CacheContainerVersionList> versions) {
      instance.setVersions(versions);
      // This cast is unchecked. Subclasses must bind T to themselves for the chained return type
      // to match.
      return (T) this;
    }
  }
}
