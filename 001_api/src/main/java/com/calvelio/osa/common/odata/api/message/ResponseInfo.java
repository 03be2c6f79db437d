package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.common.odata.api.ExtensionItem;
import com.calvelio.osa.common.odata.api.ProductId;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@MappedNamespace(name = "common.message")
public class ResponseInfo extends ODataType {

  /**
   * Changing this value makes instances serialized under it fail to deserialize.
   */
  private static final long serialVersionUID = 54L;

  /**
   * These String constants share names with the field types. In expressions the name means the
   * constant, and in declarations it means the type. They serve as the attribute keys below.
   */
  public static final String InstanceId = "InstanceId";

  public static final String ExtensionItems = "ExtensionItems";

  public static final String Cache = "Cache";

  public static final String CorrelationId = "CorrelationId";

  public static final String ProductId = "ProductId";

  public static final String NoCache = "NoCache";

  public static final String Timestamp = "Timestamp";

  public static final String ResourceId = "ResourceId";

  @Valid private InstanceId instanceId;

  @Valid private List<ExtensionItem> extensionItems;

  @Valid private ResponseInfoCache cache;

  @Valid private CorrelationId correlationId;

  @Valid private ProductId productId;

  @Valid private Boolean noCache;

  @Valid private ZonedDateTime timestamp;

  @Valid private String resourceId;

  /**
   * Identifier of the instance where the request was handled.
   *
   * @param instanceId to set
   */
  public void setInstanceId(InstanceId instanceId) {
    this.instanceId = instanceId;
  }

  public InstanceId getInstanceId() {
    return this.instanceId;
  }

  /**
   * List of additional properties.
   *
   * @param extensionItems to set
   */
  public void setExtensionItems(List<ExtensionItem> extensionItems) {
    // The list is kept by reference, so later changes the caller makes to it show up in this
    // object.
    this.extensionItems = extensionItems;
  }

  public List<ExtensionItem> getExtensionItems() {
    return this.extensionItems;
  }

  /**
   * Cache information of the response.
   *
   * @param cache to set
   */
  public void setCache(ResponseInfoCache cache) {
    this.cache = cache;
  }

  public ResponseInfoCache getCache() {
    return this.cache;
  }

  /**
   * The correlation ID of the request.
   *
   * @param correlationId to set
   */
  public void setCorrelationId(CorrelationId correlationId) {
    this.correlationId = correlationId;
  }

  public CorrelationId getCorrelationId() {
    return this.correlationId;
  }

  public void setProductId(ProductId productId) {
    this.productId = productId;
  }

  public ProductId getProductId() {
    return this.productId;
  }

  /**
   * Boolean indicating that the client must not cache this resource.
   *
   * @param noCache to set
   */
  public void setNoCache(Boolean noCache) {
    this.noCache = noCache;
  }

  public Boolean getNoCache() {
    return this.noCache;
  }

  /**
   * Time stamp of the response.
   *
   * @param timestamp to set
   */
  public void setTimestamp(ZonedDateTime timestamp) {
    this.timestamp = timestamp;
  }

  public ZonedDateTime getTimestamp() {
    return this.timestamp;
  }

  /**
   * The provider's resource identifier.
   *
   * @param resourceId to set
   */
  public void setResourceId(String resourceId) {
    this.resourceId = resourceId;
  }

  public String getResourceId() {
    return this.resourceId;
  }

  @Override
  public ResponseInfo clone() throws CloneNotSupportedException {
    // Delegates to the superclass copy and narrows the type. The nested list and objects are not
    // re-created here.
    return (ResponseInfo) super.clone();
  }

  @Override
  protected Map<String, Object> getODataTypeAttributes() {
    // LinkedHashMap keeps the put order, so attributes come out in the order listed here. Every
    // field is put even when null, so all eight keys are always present.
    Map<String, Object> attributes = new LinkedHashMap<>();
    attributes.put(InstanceId, this.instanceId);
    attributes.put(ExtensionItems, this.extensionItems);
    attributes.put(Cache, this.cache);
    attributes.put(CorrelationId, this.correlationId);
    attributes.put(ProductId, this.productId);
    attributes.put(NoCache, this.noCache);
    attributes.put(Timestamp, this.timestamp);
    attributes.put(ResourceId, this.resourceId);
    return attributes;
  }

  /**
   * Helper method to create builders to initialize instances
   * @return builder instance
   */
  public static ResponseInfoBuilder<?> builder() {
    return builder(new ResponseInfo());
  }

  /**
   * Helper method to update existing instances
   * @param instance to update
   * @return builder instance
   */
  public static ResponseInfoBuilder<?> builder(ResponseInfo instance) {
    // The builder writes through to the given instance rather than a copy, so each setter call
    // changes it immediately, even if build() is never called.
    return new ResponseInfoBuilder<>(instance);
  }

  /**
   * Builder part of structural type "ResponseInfo" to initialize and update instances.
   * @param <T> builder type
   */
  public static class ResponseInfoBuilder<T extends ResponseInfoBuilder<T>> {

    private ResponseInfo instance;

    protected ResponseInfoBuilder(ResponseInfo instance) {
      this.instance = instance;
    }

    /**
     * Finishes building and returns built instance
     * @return instance
     */
    public ResponseInfo build() {
      // Returns the same object on every call, so setter calls made after build() still change it.
      return instance;
    }

    public T setInstanceId(InstanceId instanceId) {
      instance.setInstanceId(instanceId);
      // This cast is unchecked. It holds only when a subclass declares itself as T.
      return (T) this;
    }

    public T setExtensionItems(List<ExtensionItem> extensionItems) {
      instance.setExtensionItems(extensionItems);
      return (T) this;
    }

    public T setCache(ResponseInfoCache cache) {
      instance.setCache(cache);
      return (T) this;
    }

    public T setCorrelationId(CorrelationId correlationId) {
      instance.setCorrelationId(correlationId);
      return (T) this;
    }

    public T setProductId(ProductId productId) {
      instance.setProductId(productId);
      return (T) this;
    }

    public T setNoCache(Boolean noCache) {
      instance.setNoCache(noCache);
      return (T) this;
    }

    public T setTimestamp(ZonedDateTime timestamp) {
      instance.setTimestamp(timestamp);
      return (T) this;
    }

    public T setResourceId(String resourceId) {
      instance.setResourceId(resourceId);
      return (T) this;
    }
  }
}
