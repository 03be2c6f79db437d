package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.common.odata.api.AbstractId;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
* 
* Identifier of an instance
* 
*/ 

@MappedNamespace(name="common.message")
public class InstanceId extends AbstractId {

	/**
	 * Changing this value breaks reading back InstanceId objects serialized under the old value.
	 */
	private static final long serialVersionUID = 54L;
	
	public InstanceId() {
		super();
	};


	@Override
	public InstanceId clone() throws CloneNotSupportedException {
		return (InstanceId) super.clone();
	}

/**
 * Return attributes map for serialization
 * 
 * Careful keep order of parameter!
 * 
 * @return the map of attributes serialized incl. superclasses
 */
	@Override
	protected Map<String, Object> getODataTypeAttributes() {
		// Adds no keys, so an InstanceId serializes with exactly the keys and order from
		// AbstractId.
		Map<String, Object> attributes = super.getODataTypeAttributes();

		 // No own parameters

		return attributes;
	}
    /**
     * Create new builder instance from InstanceId instance
     *
     * @return new builder with instance initialized with default values
     */
	@SuppressWarnings("unchecked")
	public static InstanceIdBuilder<?> builder() {
        return (InstanceIdBuilder<?>) builder(new InstanceId());
    }

     /**
     * Create new builder instance from given InstanceId instance
     *
     * @param instance to use in builder 
     * @return new builder with given instance initialized 
     */
    public static InstanceIdBuilder<?> builder(InstanceId instance) {
        return new InstanceIdBuilder<>(instance);
    }

	/**
	* The builder helper for convenient initialization.
	* @param <T> type of builder - used for derived builders 
	*/
	public static class InstanceIdBuilder<T extends InstanceIdBuilder<T>> extends AbstractId.AbstractIdBuilder<T> {

		private InstanceId instance = null;

		protected InstanceIdBuilder(InstanceId instance) {
			// super(instance) runs first. Both builder references then hold the same InstanceId,
			// so inherited setters fill what build() returns.
			super(instance);
            this.instance = instance;
		}


        /**
        * Return built instance
        *
        * @return instance of InstanceId
        */
		public InstanceId build() {
			// Covariant return of that same instance; later setter calls still change it.
			return instance;
		}

	
	}
}
