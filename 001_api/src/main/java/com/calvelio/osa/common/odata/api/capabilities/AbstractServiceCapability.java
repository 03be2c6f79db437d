/*
 * Abstract base for service capability types, holding a required Implemented flag, an optional
 * custom property container and an optional list of restrictions. getODataTypeAttributes lists
 * them with Implemented first, so iteration over the map meets it before the other two. A builder
 * can only be created through its protected constructor with a concrete instance, and its setters
 * modify that instance directly.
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
 * Abstract Entity Type that provides the common properties for Service
 * Capabilities.
 * </p>
 * 
 * <pre>
 * &lt;AbstractServiceCapabilityType&gt;
 *     &lt;Implemented&gt;Edm.Boolean&lt;/Implemented&gt;
 *     &lt;CustomProperty&gt;common.capabilities.CustomPropertyType&lt;/CustomProperty&gt;
 *     &lt;Restriction&gt;common.capabilities.Restriction&lt;/Restriction&gt;
 * &lt;/AbstractServiceCapabilityType&gt;
 * </pre>
 */
@MappedNamespace(name = "common.capabilities")
public abstract class AbstractServiceCapability extends ODataType {
    private static final long serialVersionUID = 54L;
    public static final String Implemented = "Implemented";
    public static final String CustomProperty = "CustomProperty";
    public static final String Restriction = "Restriction";
    
    @Valid
    @NotNull
    private Boolean implemented;
    @Valid
    private CustomPropertyType customProperty;
    @Valid
    private List<Restriction> restriction;
    
    public void setImplemented(Boolean Implemented) {
        this.implemented  = Implemented;
        		        	
    }
    
    public Boolean getImplemented() {   	
    	
        return this.implemented;
        		
    }
    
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
    
    @Override
    public AbstractServiceCapability clone() throws CloneNotSupportedException {
        return (AbstractServiceCapability) super.clone();
    }
    
    /**
     * LinkedHashMap keeps insertion order and keeps null values as entries. The three keys are
     * therefore always present, even on a fresh instance.
     */
    protected Map<String, Object> getODataTypeAttributes() {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(Implemented, this.implemented);
        attributes.put(CustomProperty, this.customProperty);
        attributes.put(Restriction, this.restriction);
        
        return attributes;
    }

    public static class AbstractServiceCapabilityBuilder<T extends AbstractServiceCapabilityBuilder<T>>  {
        private AbstractServiceCapability instance;

        protected AbstractServiceCapabilityBuilder(AbstractServiceCapability instance) {
            this.instance = instance;
        }

        /**
         * No copy is made: the returned object is the one wrapped at construction.
         */
        public AbstractServiceCapability build() {
            return this.instance;
        }
        
        public T setImplemented(Boolean Implemented) {
            this.instance.setImplemented(Implemented);
            // The unchecked cast to T keeps the concrete builder type through a chain of calls.
            return (T) this;
        }
        
        public T setCustomProperty(CustomPropertyType CustomProperty) {
            this.instance.setCustomProperty(CustomProperty);
            return (T) this;
        }
        
        public T setRestriction(List<Restriction> Restriction) {
            this.instance.setRestriction(Restriction);
            return (T) this;
        }

    }
}
