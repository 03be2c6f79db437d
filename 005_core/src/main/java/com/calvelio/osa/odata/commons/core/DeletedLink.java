package com.calvelio.osa.odata.commons.core;

/**
 * Delta-only link whose source, target and relationship all come from EntityLink.
 */
public class DeletedLink extends EntityLink {

	private static final long serialVersionUID = 54L;

	//**** BUILDER *************************************************************

	/**
	 * Returns the empty builder for this kind of object.
	 * @return the empty builder for this kind of object.
	 */
	public static DeletedLinkBuilder builder() {
		return builder(new DeletedLink());
	}
	
	/**
	 * Returns the builder that can build the given instance.
	 * @param instance the given type instance.
	 * @return the builder that can build the given instance.
	 */
	public static DeletedLinkBuilder builder(DeletedLink instance) {
		return new DeletedLinkBuilder(instance);
	}

	/**
	 * The builder for the type DeletedLink.
	 */
	public static class DeletedLinkBuilder extends EntityLinkBuilder<DeletedLinkBuilder> {
		
		/** The DeletedLink instance managed by this builder. */
		private DeletedLink instance;

		/**
		 * Initialize the type DeletedLink builder.
		 * @param instance the DeletedLink instance managed by this builder.
		 */
		protected DeletedLinkBuilder(DeletedLink instance) {
			super(instance);
			// Holds the same instance as the superclass builder, typed so build() returns
			// DeletedLink.
			this.instance = instance;
		}
		
		/**
		 * Returns the DeletedLink OData type instance built by this builder.
		 * @return the DeletedLink OData type instance built by this builder.
		 */
		public DeletedLink build() {
			return this.instance;
		}
		
	}

}
