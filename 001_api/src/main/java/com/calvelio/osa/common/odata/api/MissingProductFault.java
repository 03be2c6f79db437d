/*
 * Client fault that carries the list of ProductInfo entries the request needed. The builder wraps
 * a single instance and writes through to it, so build() returns that same object rather than a
 * copy. getODataTypeAttributes extends the parent's map with the product list under the
 * AvailableProducts key.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

@MappedNamespace(name = "common")
public class MissingProductFault extends CommonClientFault {
	private static final long serialVersionUID = 54L;

	public static final String AvailableProducts = "AvailableProducts";

	/**
	 * List of products that must be available for this request
	 */
	@Valid
	private List<ProductInfo> availableProducts;

	/**
	 * List of products that must be available for this request
	 */
	public void setAvailableProducts(List<ProductInfo> availableProducts) {
		// Stores the caller's list reference as is, so later changes to that list are visible
		// through this fault.
		this.availableProducts = availableProducts;
	}

	/**
	 * List of products that must be available for this request
	 */
	public List<ProductInfo> getAvailableProducts() {
		return this.availableProducts;
	}

	@Override
	public MissingProductFault clone() throws CloneNotSupportedException {
		return (MissingProductFault) super.clone();
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = super.getODataTypeAttributes();
		// Added even when the list is null, so the key is always present; an entry with the same
		// key from the parent would be replaced.
		attributes.put(AvailableProducts, availableProducts);
		return attributes;
	}

	public static MissingProductFaultBuilder<?> builder() {
		return builder(new MissingProductFault());
	}

	public static MissingProductFaultBuilder<?> builder(MissingProductFault instance) {
		return new MissingProductFaultBuilder<>(instance);
	}

	public static class MissingProductFaultBuilder<T extends MissingProductFaultBuilder<T>>
			extends CommonClientFaultBuilder<T> {

		private MissingProductFault instance;

		protected MissingProductFaultBuilder(MissingProductFault instance) {
			super(instance);
			this.instance = instance;
		}

		@Override
		public MissingProductFault build() {
			return instance;
		}

		public T setAvailableProducts(List<ProductInfo> availableProducts) {
			this.instance.setAvailableProducts(availableProducts);
			return (T) this;
		}
	}

}
