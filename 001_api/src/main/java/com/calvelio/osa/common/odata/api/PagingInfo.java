package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Specifies which subset range of the available items to return, where each item is a row of data, such as each search
 * result or each content delivery. The paging request includes the start index (the first row of data to return)
 * and the number of items to return.
 */
@MappedNamespace(name = "common")
public class PagingInfo extends ODataType {
	private static final long serialVersionUID = 54L;

	public static final String StartItemIndex = "StartItemIndex";
	public static final String NumberOfItems = "NumberOfItems";

	/**
	 * The index of the first row of results that should be returned.
	 */
	@Valid
	@NotNull
	private Integer startItemIndex;

	/**
	 * The number of rows of results that should be returned.
	 */
	@Valid
	@NotNull
	private Integer numberOfItems;

	/**
	 * The index of the first row of results that should be returned.
	 */
	public void setStartItemIndex(Integer startItemIndex) {
		// Accepts any Integer, including negatives and zero. This class sets no range on the index
		// or the count.
		this.startItemIndex = startItemIndex;
	}

	/**
	 * The index of the first row of results that should be returned.
	 */
	public Integer getStartItemIndex() {
		return this.startItemIndex;
	}

	/**
	 * The number of rows of results that should be returned.
	 */
	public void setNumberOfItems(Integer numberOfItems) {
		this.numberOfItems = numberOfItems;
	}

	/**
	 * The number of rows of results that should be returned.
	 */
	public Integer getNumberOfItems() {
		return this.numberOfItems;
	}

	@Override
	public PagingInfo clone() throws CloneNotSupportedException {
		return (PagingInfo) super.clone();
	}

	protected Map<String, Object> getODataTypeAttributes() {
		// A LinkedHashMap keeps insertion order, so StartItemIndex always comes before
		// NumberOfItems when the map is iterated.
		Map<String, Object> attributes = new LinkedHashMap<>();
		// Both values are boxed and may be null here. @NotNull is enforced only when a validator
		// runs, not by the setters.
		attributes.put(StartItemIndex, startItemIndex);
		attributes.put(NumberOfItems, numberOfItems);
		return attributes;
	}

	public static PagingInfoBuilder<?> builder() {
		return builder(new PagingInfo());
	}

	public static PagingInfoBuilder<?> builder(PagingInfo instance) {
		return new PagingInfoBuilder<>(instance);
	}

	/**
	 * Has no parent builder; every setter writes straight into the wrapped instance.
	 */
	public static class PagingInfoBuilder<T extends PagingInfoBuilder<T>> {

		private PagingInfo instance;

		protected PagingInfoBuilder(PagingInfo instance) {
			this.instance = instance;
		}

		public PagingInfo build() {
			return instance;
		}

		public T setStartItemIndex(Integer startItemIndex) {
			this.instance.setStartItemIndex(startItemIndex);
			// Unchecked cast to the self type, so subclass builders keep their own type through
			// chained calls.
			return (T) this;
		}

		public T setNumberOfItems(Integer numberOfItems) {
			this.instance.setNumberOfItems(numberOfItems);
			return (T) this;
		}
	}

}
