package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.common.odata.api.AbstractId;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

/**
* 
* Identifier of an error
* 
*/ 

@MappedNamespace(name="common.message")
public class ErrorId extends AbstractId {

	/**
	 * Changing this value breaks reading back ErrorId objects serialized under the old value.
	 */
	private static final long serialVersionUID = 54L;
	
	public ErrorId() {
		super();
	};


	@Override
	public ErrorId clone() throws CloneNotSupportedException {
		return (ErrorId) super.clone();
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
		// Adds no keys, so an ErrorId serializes with exactly the keys and order from AbstractId.
		Map<String, Object> attributes = super.getODataTypeAttributes();

		 // No own parameters

		return attributes;
	}
    /**
     * Create new builder instance from ErrorId instance
     *
     * @return new builder with instance initialized with default values
     */
	@SuppressWarnings("unchecked")
	public static ErrorIdBuilder<?> builder() {
        return (ErrorIdBuilder<?>) builder(new ErrorId());
    }

     /**
     * Create new builder instance from given ErrorId instance
     *
     * @param instance to use in builder 
     * @return new builder with given instance initialized 
     */
    public static ErrorIdBuilder<?> builder(ErrorId instance) {
        return new ErrorIdBuilder<>(instance);
    }

	/**
	* The builder helper for convenient initialization.
	* @param <T> type of builder - used for derived builders 
	*/
	public static class ErrorIdBuilder<T extends ErrorIdBuilder<T>> extends AbstractId.AbstractIdBuilder<T> {

		private ErrorId instance = null;

		protected ErrorIdBuilder(ErrorId instance) {
			// super(instance) runs first. Both builder references then point to the same ErrorId,
			// so inherited setters fill the object build() returns.
			super(instance);
            this.instance = instance;
		}


        /**
        * Return built instance
        *
        * @return instance of ErrorId
        */
		public ErrorId build() {
			// Covariant return; hands back that same instance, not a copy.
			return instance;
		}

	
	}
}
