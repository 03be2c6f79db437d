/*
 * Base fault message that adds six fields to the inherited return data: a description, the
 * originating instance, a correlation id, the server stack trace, custom extension items and the
 * exception type. The setters store values without checks. getODataTypeAttributes puts these six
 * fields onto the parent's attribute map under the public key constants. The self-typed builder
 * fills one shared instance through those setters, so subclass builders can chain the inherited
 * methods and still return their own type.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.common.odata.api.message.AbstractReturn;
import com.calvelio.osa.common.odata.api.message.CorrelationId;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

/**
 *
 * AbstractFault
 *
 */

@MappedNamespace(name = "common")
public abstract class AbstractFault extends AbstractReturn {

    private static final long serialVersionUID = 54L;

    /**
     * Attribute keys used by getODataTypeAttributes; each string equals its constant's name. In
     * value position a bare name resolves to the variable before a same-named type. So inside this
     * class, CorrelationId or Exception passed as an argument means the String constant, not the
     * CorrelationId type or java.lang.Exception.
     */
    public static final String Message = "Message";
    public static final String InstanceId = "InstanceId";
    public static final String CorrelationId = "CorrelationId";
    public static final String StackTrace = "StackTrace";
    public static final String CustomData = "CustomData";
    public static final String Exception = "Exception";

    /**
     * A short description of the Fault condition
     */
    @Valid
    @NotNull
    protected String message;

    /**
     * Application Instance where Exception was generated
     */
    @Valid
    @NotNull
    protected String instanceId;

    /**
     * Correlation Identifier
     */
    @Valid
    protected CorrelationId correlationId;

    /**
     * the server stack trace
     */
    @Valid
    protected String stackTrace;

    /**
     * Additional custom data
     */
    @Valid
    protected List<ExtensionItem> customData;

    /**
     * Exception type
     */
    @Valid
    protected String exception;

    /**
     * A short description of the Fault condition<br>
     * <b>Mapped as:</b> <u>Message</u> cannot be null
     * 
     * 
     * @param message
     */
    public void setMessage( String message) {
        // Stores the value as given, including null. The @NotNull rule on message is enforced only
        // when a Jakarta Bean Validation validator checks the object.
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Application Instance where Exception was generated<br>
     * <b>Mapped as:</b> <u>InstanceId</u> cannot be null
     * 
     * 
     * @param instanceId
     */
    public void setInstanceId( String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Correlation Identifier<br>
     * <b>Mapped as:</b> <u>CorrelationId</u>
     * 
     * 
     * @param correlationId
     */
    public void setCorrelationId( CorrelationId correlationId) {
        this.correlationId = correlationId;
    }

    public CorrelationId getCorrelationId() {
        return correlationId;
    }

    /**
     * the server stack trace<br>
     * <b>Mapped as:</b> <u>StackTrace</u>
     * 
     * 
     * @param stackTrace
     */
    public void setStackTrace( String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * Additional custom data<br>
     * <b>Mapped as:</b> <u>CustomData</u>
     * 
     * 
     * @param customData
     */
    public void setCustomData( List<ExtensionItem> customData) {
        // Keeps the caller's list reference, so later changes to that list show up in this fault
        // and in its attribute map.
        this.customData = customData;
    }

    public List<ExtensionItem> getCustomData() {
        return customData;
    }

    /**
     * Exception type<br>
     * <b>Mapped as:</b> <u>Exception</u>
     * 
     * 
     * @param exception
     */
    public void setException( String exception) {
        this.exception = exception;
    }

    public String getException() {
        return exception;
    }

    @Override
    public AbstractFault clone() throws CloneNotSupportedException {
        // Narrows the inherited clone result to AbstractFault so callers avoid a cast; any copying
        // is done by the parent chain.
        return (AbstractFault) super.clone();
    }

    @Override
    protected Map<String,Object> getODataTypeAttributes() {
        // Starts from the parent's map and appends this level's six entries, so a subclass that
        // calls super gets return data and fault data together. put is called for every field,
        // whether it has been set or not.
        Map<String,Object> attributes = super.getODataTypeAttributes();
        attributes.put(Message, message);
        attributes.put(InstanceId, instanceId);
        attributes.put(CorrelationId, correlationId);
        attributes.put(StackTrace, stackTrace);
        attributes.put(CustomData, customData);
        attributes.put(Exception, exception);
        return attributes;
    }

    /**
     * Self-typed builder: T is the concrete builder type. So setMessage called on, say, an
     * AccessDeniedFaultBuilder returns that builder, and its narrower build() is still reachable
     * at the end of the chain.
     */
    public static class AbstractFaultBuilder<T extends AbstractFaultBuilder<T>> extends AbstractReturn.AbstractReturnBuilder<T> {
        
        /**
         * This is the same object that was handed to the parent builder. Every setter writes into
         * it and build() returns it without copying, so using the builder after build() changes
         * the fault already returned.
         */
        private AbstractFault instance;

        protected AbstractFaultBuilder(AbstractFault instance) {
            super(instance);
            this.instance = instance;
        }

        public AbstractFault build() {
            return instance;
        }
    
        public T setMessage(String message) {
            instance.setMessage(message);
            // The cast is unchecked and erased at runtime; it returns this same builder so calls
            // can chain.
            return (T) this;
        }
    
        public T setInstanceId(String instanceId) {
            instance.setInstanceId(instanceId);
            return (T) this;
        }
    
        public T setCorrelationId(CorrelationId correlationId) {
            instance.setCorrelationId(correlationId);
            return (T) this;
        }
    
        public T setStackTrace(String stackTrace) {
            instance.setStackTrace(stackTrace);
            return (T) this;
        }
    
        public T setCustomData(List<ExtensionItem> customData) {
            instance.setCustomData(customData);
            return (T) this;
        }
    
        public T setException(String exception) {
            instance.setException(exception);
            return (T) this;
        }
    
    }
        
}
