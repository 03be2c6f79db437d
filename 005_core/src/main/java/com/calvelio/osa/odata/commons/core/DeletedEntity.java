package com.calvelio.osa.odata.commons.core;

import com.calvelio.osa.odata.commons.core.annotations.DataServiceKeyAttribute;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Delta-only entry naming a removed entity by id and saying why it was removed.
 */
public class DeletedEntity extends AbstractEntity implements DeltaEntity {

	private static final long serialVersionUID = 54L;

	public static enum RemovalReason {
		DELETED, CHANGED
	}

	public static final String Reason = "Reason";

	/**
	 * Static and never filled here, so every instance shares these same empty maps.
	 */
	private static final Map<String, CollectionMetadata> navigationCollectionAttributes = new HashMap<String, CollectionMetadata>();
	private static final Map<String, Object> navigationAttributes = new HashMap<String, Object>();

	@DataServiceKeyAttribute
	private String id;
	private RemovalReason reason;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public RemovalReason getReason() {
		return reason;
	}

	public void setReason(RemovalReason reason) {
		this.reason = reason;
	}

	@Override
	protected Map<String, CollectionMetadata> getNavigationCollectionAttributes() {
		return navigationCollectionAttributes;
	}

	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		// LinkedHashMap keeps "Id" before Reason in the emitted attributes.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("Id", id);
		attributes.put(Reason, reason);
		return attributes;
	}

	@Override
	protected Map<String, Object> getNavigationAttributes() {
		return navigationAttributes;
	}

	/** OSA Query language metadata. */
	public static EntityMetadata _OSA_ENTITY_METADATA = new EntityMetadata() {

		protected List<String> complexTypeAttributes = Arrays.asList();
		protected List<String> enumAttributes = Arrays.asList();
		// Only Reason is queryable; the id is a key attribute and is not listed here.
		protected List<String> simpleAttributes = Arrays.asList(Reason);
		protected List<String> navigationAttributes = Arrays.asList();

		
		public List<String> getComplexTypeAttributes() {
			return complexTypeAttributes;
		}

		
		public List<String> getEnumAttributes() {
			return enumAttributes;
		}

		
		public List<String> getNavigationAttributes() {
			return navigationAttributes;
		}

		
		public List<String> getSimpleAttributes() {
			return simpleAttributes;
		}
	};

	//**** BUILDER *************************************************************

	/**
	 * Returns the empty builder for this kind of object.
	 * @return the empty builder for this kind of object.
	 */
	public static DeletedEntityBuilder builder() {
		return builder(new DeletedEntity());
	}
	
	/**
	 * Returns the builder that can build the given instance.
	 * @param instance the given type instance.
	 * @return the builder that can build the given instance.
	 */
	public static DeletedEntityBuilder builder(DeletedEntity instance) {
		return new DeletedEntityBuilder(instance);
	}

	/**
	 * The builder for the type DeletedEntity.
	 */
	public static class DeletedEntityBuilder {
		
		/** The DeletedEntity instance managed by this builder. */
		private DeletedEntity instance;

		/**
		 * Initialize the type DeletedEntity builder.
		 * @param instance the DeletedEntity instance managed by this builder.
		 */
		protected DeletedEntityBuilder(DeletedEntity instance) {
			this.instance = instance;
		}
		
		/**
		 * Returns the DeletedEntity OData type instance built by this builder.
		 * @return the DeletedEntity OData type instance built by this builder.
		 */
		public DeletedEntity build() {
			return this.instance;
		}
		
		/**
		 * Set the id value.
		 * @param id the id value.
		 * @return this same builder after changing id field.
		 */
		public DeletedEntityBuilder setId(String id) {
			this.instance.setId(id);
			return this;
		}
		
		/**
		 * Set the reason value.
		 * @param reason the reason value.
		 * @return this same builder after changing reason field.
		 */
		public DeletedEntityBuilder setReason(RemovalReason reason) {
			this.instance.setReason(reason);
			return this;
		}
		
		/**
		 * Set the reason value, converting it from string.
		 * @param reason the reason value.
		 * @return this same builder after changing reason field.
		 */
		public DeletedEntityBuilder setReason(String reason) {
			// Upper-cases first, so "deleted" gives DELETED; null or unknown text leaves the
			// current reason unchanged and still returns the builder.
			try {
				this.instance.setReason(RemovalReason.valueOf(reason.toUpperCase()));
			} catch (Exception e) {
				// nothing to do
			}
			return this;
		}
		
	}

}
