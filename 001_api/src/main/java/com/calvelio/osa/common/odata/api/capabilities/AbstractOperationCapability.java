/*
 * Abstract base for operation capability types, carrying an optional custom property container, an
 * optional list of restrictions and a required Implemented flag. getODataTypeAttributes exposes
 * them in the order CustomProperty, Restriction, Implemented, which differs from the
 * Implemented-first order of AbstractServiceCapability. The builder is reachable only through its
 * protected constructor and fills the instance it was given.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Abstract Entity Type that provides the common properties for Operation
 * Capabilities.
 * </p>
 * 
 * <pre>
 * &lt;AbstractOperationCapabilityType&gt;
 *     &lt;CustomProperty&gt;common.capabilities.CustomPropertyType&lt;/CustomProperty&gt;
 *     &lt;Restriction&gt;common.capabilities.Restriction&lt;/Restriction&gt;
 *     &lt;Implemented&gt;Edm.Boolean&lt;/Implemented&gt;
 * &lt;/AbstractOperationCapabilityType&gt;
 * </pre>
 */
@MappedNamespace(name = "common.capabilities")
public abstract class AbstractOperationCapability extends ODataType {
    private static final long serialVersionUID = 54L;
    public static final String CustomProperty = "CustomProperty";
    public static final String Restriction = "Restriction";
    public static final String Implemented = "Implemented";
    
    @Valid
    private CustomPropertyType customProperty;
    @Valid
    private List<Restriction> restriction;
    @Valid
    @NotNull
    private Boolean implemented;
    
    public void setCustomProperty(CustomPropertyType CustomProperty) {
        this.customProperty  = CustomProperty;
        		        	
    }
    
    public CustomPropertyType getCustomProperty() {   	
    	
        return this.customProperty;
        		
    }
    
    public void setRestriction(List<Restriction> Restriction) {
        this.restriction  = Restriction;
        		        	
    }
    
    public List<Restriction> getRestriction() {   	
    	
        return this.restriction;
        		
    }
    
    public void setImplemented(Boolean Implemented) {
        this.implemented  = Implemented;
        		        	
    }
    
    public Boolean getImplemented() {   	
    	
        return this.implemented;
        		
    }
    
    @Override
    public AbstractOperationCapability clone() throws CloneNotSupportedException {
        return (AbstractOperationCapability) super.clone();
    }
    
    /**
     * Each call builds a new LinkedHashMap. Null values are put as well, so every key is present
     * whatever has been set.
     */
    protected Map<String, Object> getODataTypeAttributes() {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(CustomProperty, this.customProperty);
        attributes.put(Restriction, this.restriction);
        attributes.put(Implemented, this.implemented);
        
        return attributes;
    }
    
    public static class AbstractOperationCapabilityBuilder<T extends AbstractOperationCapabilityBuilder<T>>  {
        private AbstractOperationCapability instance;

        protected AbstractOperationCapabilityBuilder(AbstractOperationCapability instance) {
            this.instance = instance;
        }

        /**
         * Returns the same instance the builder was created with. Later setter calls on the
         * builder therefore still change an object already handed out.
         */
        public AbstractOperationCapability build() {
            return this.instance;
        }
        
        public T setCustomProperty(CustomPropertyType CustomProperty) {
            this.instance.setCustomProperty(CustomProperty);
            // Casting to T lets subclass builders inherit these setters while chained calls keep
            // returning the subclass builder type.
            return (T) this;
        }
        
        public T setRestriction(List<Restriction> Restriction) {
            this.instance.setRestriction(Restriction);
            return (T) this;
        }
        
        public T setImplemented(Boolean Implemented) {
            this.instance.setImplemented(Implemented);
            return (T) this;
        }

    }
}
