package com.calvelio.osa.common.odata.api.message;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
* 
* An Error describes a failure with identifier, message and optional exception text
* 
*/ 

@MappedNamespace(name="common.message")
public class Error extends ODataType {

	/**
	 * Inside this package the simple name Error means this class, not java.lang.Error, so the JDK
	 * type needs its qualified name. Changing this value breaks reading back Error objects
	 * serialized under the old value.
	 */
	private static final long serialVersionUID = 54L;
	
	public Error() {
		super();
	};
	
	// Constants for metadata properties:

	public static final String ErrorId = "ErrorId";

	public static final String InstanceId = "InstanceId";

	public static final String Message = "Message";

	/**
	 * In this class the name Exception used in an expression means this String constant, not
	 * java.lang.Exception.
	 */
	public static final String Exception = "Exception";

	
	/**
	 * errorId and message are required, while instanceId and exception are optional. The setters
	 * accept null either way; only a validation run reports a missing value.
	 */
	@Valid
	@NotNull
	private ErrorId errorId;
	
	@Valid
	private InstanceId instanceId;
	
	@Valid
	@NotNull
	private String message;
	
	@Valid
	private String exception;
	

	/**
	* @param errorId the errorId to set
	*/
	public void setErrorId(ErrorId errorId) {
		this.errorId = errorId;
	}
	/**
	 * @return the errorId
	 */
	public ErrorId getErrorId() {
		return errorId;
	}
	/**
	* @param instanceId the instanceId to set
	*/
	public void setInstanceId(InstanceId instanceId) {
		this.instanceId = instanceId;
	}
	/**
	 * @return the instanceId
	 */
	public InstanceId getInstanceId() {
		return instanceId;
	}
	/**
	* @param message the message to set
	*/
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	/**
	* @param exception the exception to set
	*/
	public void setException(String exception) {
		this.exception = exception;
	}
	/**
	 * @return the exception
	 */
	public String getException() {
		return exception;
	}


	@Override
	public Error clone() throws CloneNotSupportedException {
		return (Error) super.clone();
	}

/**
 * Return attributes map for serialization
 * 
 * Careful keep order of parameter!
 * 
 * @return the map of attributes serialized
 */
	protected Map<String, Object> getODataTypeAttributes() {
		// Insertion order is the serialized order. All four keys are always present, with null
		// values kept as entries.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();

		attributes.put(ErrorId, this.errorId);

		attributes.put(InstanceId, this.instanceId);

		attributes.put(Message, this.message);

		attributes.put(Exception, this.exception);


		return attributes;
	}

    /**
     * Create new builder instance from Error instance
     *
     * @return new builder with instance initialized with default values
     */
	@SuppressWarnings("unchecked")
	public static ErrorBuilder<?> builder() {
        // Starts from an Error whose fields are all null.
        return (ErrorBuilder<?>) builder(new Error());
    }

     /**
     * Create new builder instance from given Error instance
     *
     * @param instance to use in builder 
     * @return new builder with given instance initialized 
     */
    public static ErrorBuilder<?> builder(Error instance) {
        return new ErrorBuilder<>(instance);
    }

	/**
	* The builder helper for convenient initialization.
	* @param <T> type of builder - used for derived builders 
	*/
	public static class ErrorBuilder<T extends ErrorBuilder<T>>  {

		private Error instance = null;

		protected ErrorBuilder(Error instance) {
            this.instance = instance;
		}

        /**
        * Return built instance
        *
        * @return instance of Error
        */
		public Error build() {
			// Returns the object being filled. Setter calls made after this still change it.
			return instance;
		}

		
    	/**
	    * Set errorId
	    *
	    * @param errorId 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setErrorId(ErrorId errorId) {
			instance.setErrorId(errorId);
			return (T) this;
		}

    	/**
	    * Set instanceId
	    *
	    * @param instanceId 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setInstanceId(InstanceId instanceId) {
			instance.setInstanceId(instanceId);
			return (T) this;
		}

    	/**
	    * Set message
	    *
	    * @param message 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setMessage(String message) {
			instance.setMessage(message);
			return (T) this;
		}

    	/**
	    * Set exception
	    *
	    * @param exception 
	    * @return builder
	    */
		@SuppressWarnings("unchecked")
		public T setException(String exception) {
			instance.setException(exception);
			return (T) this;
		}
	}
}
