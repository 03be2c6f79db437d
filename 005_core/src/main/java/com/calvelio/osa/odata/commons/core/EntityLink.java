package com.calvelio.osa.odata.commons.core;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Delta link between two entities; attributes are emitted in the order Source, Target,
 * Relationship.
 */
public abstract class EntityLink extends ODataType implements DeltaEntity {

	private static final long serialVersionUID = 54L;

	public static final String Source = "Source";
	public static final String Target = "Target";
	public static final String Relationship = "Relationship";

	private String source;
	private String target;
	private String relationship;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	protected Map<String, Object> getODataTypeAttributes() {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put(Source, source);
		attributes.put(Target, target);
		attributes.put(Relationship, relationship);
		return attributes;
	}

	//**** BUILDER *************************************************************

	/**
	 * The base OData entity link builder, having common operations for all entity link builders.
	 *
	 * @param <T> the type of the specialized builder
	 */
	public static class EntityLinkBuilder<T extends EntityLinkBuilder<T>> {
		
		/** The built entity link instance. */
		private EntityLink instance;
		
		/**
		 * Inits the entity link builder.
		 * @param instance related entity link instance
		 */
		protected EntityLinkBuilder(EntityLink instance) {
			this.instance = instance;
		}
		
		/**
		 * Build the entity link object managed by this builder.
		 * @return the entity link object managed by this builder.
		 */
		public EntityLink build() {
			return this.instance;
		}
		
		/**
		 * Reads a static SET_NAME field declared on the entity's own class; getDeclaredField does
		 * not search superclasses.
		 */
		private static String entitySimpleUri(final AbstractEntity entity) {
			try {
				String entitySetName = (String)entity.getClass().getDeclaredField("SET_NAME").get(null);
				return Utils.createId(entitySetName, entity.getId()).toString();
			} catch (Exception e) {
				throw new OsaRuntimeException("Failed to create entity URI", e);
			}
		}

		/**
		 * Set the source of the link to the entity represented by given id.
		 * @param source the self URI of the entity to link to.
		 * @return this same builder after changing Source field.
		 */
		public T setSource(String source) {
			this.instance.setSource(source);
			return (T) this;
		}
		
		/**
		 * Set the source of the link to the entity passed.
		 * @param source the entity to link to.
		 * @return this same builder after changing Source field.
		 */
		public T setSource(final AbstractEntity source) {
			// Stores the id-based URI built from SET_NAME, not any self link the entity carries.
			this.instance.setSource(entitySimpleUri(source));
			return (T) this;
		}

		/**
		 * Set the source of the link to the entity passed.
		 * @param source the URI of the entity to link to.
		 * @return this same builder after changing Source field.
		 */
		public T setSource(final URI source) {
			// A null URI throws NullPointerException here; the String overload accepts null.
			this.instance.setSource(source.toString());
			return (T) this;
		}
		
		/**
		 * Set target of the link to the entity passed.
		 * @param target the entity to link to.
		 * @return this same builder after changing Target field.
		 */
		public T setTarget(String target) {
			this.instance.setTarget(target);
			return (T) this;
		}
		
		/**
		 * Set target of the link to the entity passed.
		 * @param target the entity to link to.
		 * @return this same builder after changing Target field.
		 */
		public T setTarget(final AbstractEntity target) {
			this.instance.setTarget(entitySimpleUri(target));
			return (T) this;
		}

		/**
		 * Set target of the link to the entity passed.
		 * @param target the URI of the entity to link to.
		 * @return this same builder after changing Target field.
		 */
		public T setTarget(final URI target) {
			this.instance.setTarget(target.toString());
			return (T) this;
		}
		
		/**
		 * Set relationship of the link.
		 * @param relationship the relationship between source and target of the link.
		 * @return this same builder after changing Relationship field.
		 */
		public T setRelationship(String relationship) {
			this.instance.setRelationship(relationship);
			return (T) this;
		}
		
	}
	

}
