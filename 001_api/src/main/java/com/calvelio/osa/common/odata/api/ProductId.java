/*
 * Product identifier that adds nothing beyond AbstractId: clone only narrows the return type, the
 * attribute map is the parent's, and the builder hands back the instance it was given.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
 * An identifier that identifies a unique instance of a Product
 */
@MappedNamespace(name = "common")
public class ProductId extends AbstractId {
	private static final long serialVersionUID = 54L;

	@Override
	public ProductId clone() throws CloneNotSupportedException {
		return (ProductId) super.clone();
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = super.getODataTypeAttributes();
		return attributes;
	}

	public static ProductIdBuilder<?> builder() {
		return builder(new ProductId());
	}

	public static ProductIdBuilder<?> builder(ProductId instance) {
		// Wraps the given object rather than copying it, so build() returns the very ProductId
		// passed in.
		return new ProductIdBuilder<>(instance);
	}

	public static class ProductIdBuilder<T extends ProductIdBuilder<T>> extends AbstractIdBuilder<T> {

		private ProductId instance;

		protected ProductIdBuilder(ProductId instance) {
			super(instance);
			this.instance = instance;
		}

		@Override
		public ProductId build() {
			return instance;
		}
	}

}
