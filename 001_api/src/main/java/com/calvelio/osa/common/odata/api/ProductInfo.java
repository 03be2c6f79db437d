package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Identifies a product. <br>
 * Defined by {@link #getProductId}&nbsp;<br>
 * Defined by {@link #getName}
 */
@MappedNamespace(name = "common")
public class ProductInfo extends ODataType {
	private static final long serialVersionUID = 54L;

	public static final String ProductId = "ProductId";
	public static final String Name = "Name";

	/**
	 * The unique ProductId that identifies a unique instance of a Product.
	 */
	@Valid
	@NotNull
	private ProductId productId;

	/**
	 * The name of the Product.
	 */
	@Valid
	@NotNull
	private String name;

	/**
	 * The unique ProductId that identifies a unique instance of a Product.
	 */
	public void setProductId(ProductId productId) {
		// Both productId and name are @NotNull, and the field's @Valid also cascades into the
		// ProductId's own constraints when validated. The setters themselves accept null.
		this.productId = productId;
	}

	/**
	 * The unique ProductId that identifies a unique instance of a Product.
	 */
	public ProductId getProductId() {
		return this.productId;
	}

	/**
	 * The name of the Product.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The name of the Product.
	 */
	public String getName() {
		return this.name;
	}

	@Override
	public ProductInfo clone() throws CloneNotSupportedException {
		return (ProductInfo) super.clone();
	}

	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<>();
		// In an expression Java reads ProductId as the String constant, not the type of the same
		// name. Changing the constant's text changes the attribute key.
		attributes.put(ProductId, productId);
		attributes.put(Name, name);
		return attributes;
	}

	public static ProductInfoBuilder<?> builder() {
		return builder(new ProductInfo());
	}

	public static ProductInfoBuilder<?> builder(ProductInfo instance) {
		return new ProductInfoBuilder<>(instance);
	}

	public static class ProductInfoBuilder<T extends ProductInfoBuilder<T>> {

		private ProductInfo instance;

		protected ProductInfoBuilder(ProductInfo instance) {
			this.instance = instance;
		}

		public ProductInfo build() {
			// Returns the instance without checking that productId and name are set.
			return instance;
		}

		public T setProductId(ProductId productId) {
			this.instance.setProductId(productId);
			return (T) this;
		}

		public T setName(String name) {
			this.instance.setName(name);
			return (T) this;
		}
	}

}
