/*
 * Models an OData fault whose payload is a list of ValidationError entries, on top of
 * CommonClientFault. getODataTypeAttributes takes the parent's attributes and adds the error list
 * under the key Error. The nested builder wraps one instance and changes it in place. build
 * returns that same object, including the one passed to builder(instance).
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.common.odata.api.message.ValidationError;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * This <code>type</code> represents the odata complexType <strong>ValidationFaultType</strong>.
 * </p>
 *  
 * <pre>
 * <p>Complex type defining Validation Fault</p>
 * &lt;ValidationFaultType&gt;    
 *     &lt;Error&gt;common.ValidationError&lt;/Error&gt;
 * &lt;/ValidationFaultType&gt; 
 * </pre>
 */
@MappedNamespace(name = "common")
public class ValidationFault extends CommonClientFault {
	private static final long serialVersionUID = 54L;
	/**
	 * Key under which the error list is published. In expression position the name Error means
	 * this String, while as a type name it still resolves to java.lang.Error.
	 */
	public static final String Error = "Error";
	
	@Valid
	protected List<ValidationError> error;

	public ValidationFault() {
		
	}
	

    
    public void setError(List<ValidationError> Error) {
        this.error  = Error;
        		        	
    }
    
    public List<ValidationError> getError() {   	
    	
        return this.error;
        		
    }
    
    @Override
    public ValidationFault clone() throws CloneNotSupportedException {
        return (ValidationFault) super.clone();
    }
    
    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        Map<String, Object> attributes = super.getODataTypeAttributes();
                
        attributes.put(Error, this.error);
        return attributes;
    }
    
    public static ValidationFaultBuilder<?> builder() {
        return builder(new ValidationFault());
    }

    public static ValidationFaultBuilder<?> builder(ValidationFault instance) {
        return new ValidationFaultBuilder<>(instance);
    }

    public static class ValidationFaultBuilder<T extends ValidationFaultBuilder<T>> extends CommonClientFaultBuilder<T> {
        private ValidationFault instance;

        protected ValidationFaultBuilder(ValidationFault instance) {
            super(instance);
            this.instance = instance;
        }

        public ValidationFault build() {
            return this.instance;
        }
        
        public T setError(List<ValidationError> Error) {
            this.instance.setError(Error);
            return (T) this;
        }

    }
}
