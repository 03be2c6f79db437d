package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.common.odata.api.AbstractId;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
* 
* A Correlation Identifier groups a set of requests and notifications
* 
*/ 

@MappedNamespace(name="common.message")
public class CorrelationId extends AbstractId {

	/**
	 * Changing this value breaks reading back CorrelationId objects serialized under the old
	 * value.
	 */
	private static final long serialVersionUID = 54L;
	
	public CorrelationId() {
		super();
	};


	@Override
	public CorrelationId clone() throws CloneNotSupportedException {
		return (CorrelationId) super.clone();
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
		// Adds no keys, so the serialized keys and their order are exactly those from AbstractId.
		Map<String, Object> attributes = super.getODataTypeAttributes();

		 // No own parameters

		return attributes;
	}
    /**
     * Create new builder instance from CorrelationId instance
     *
     * @return new builder with instance initialized with default values
     */
	@SuppressWarnings("unchecked")
	public static CorrelationIdBuilder<?> builder() {
        return (CorrelationIdBuilder<?>) builder(new CorrelationId());
    }

     /**
     * Create new builder instance from given CorrelationId instance
     *
     * @param instance to use in builder 
     * @return new builder with given instance initialized 
     */
    public static CorrelationIdBuilder<?> builder(CorrelationId instance) {
        return new CorrelationIdBuilder<>(instance);
    }

	/**
	* The builder helper for convenient initialization.
	* @param <T> type of builder - used for derived builders 
	*/
	public static class CorrelationIdBuilder<T extends CorrelationIdBuilder<T>> extends AbstractId.AbstractIdBuilder<T> {

		private CorrelationId instance = null;

		protected CorrelationIdBuilder(CorrelationId instance) {
			// super(instance) must be the first statement. Both references then point to one
			// object, so inherited setters and build() see the same changes.
			super(instance);
            this.instance = instance;
		}


        /**
        * Return built instance
        *
        * @return instance of CorrelationId
        */
		public CorrelationId build() {
			// Covariant return of the same instance the inherited setters fill.
			return instance;
		}

	
	}
}
