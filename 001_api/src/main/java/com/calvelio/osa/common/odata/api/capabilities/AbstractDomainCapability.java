/*
 * Abstract base holding the properties shared by domain service capability types: custom
 * properties, request capabilities, a list of restrictions and a required diagnostics entry.
 * getODataTypeAttributes publishes the four values in that order under the keys declared as
 * constants. The class is abstract and has no static builder factory. A builder can only be made
 * by passing a concrete instance to the protected constructor, from a subclass or from this
 * package. Every builder setter writes straight into that instance.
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
 * Abstract Entity Type that provides the common properties for Domain Service
 * Capabilities.
 * </p>
 * 
 * <pre>
 * &lt;AbstractDomainCapabilityType&gt;
 *     &lt;CustomProperty&gt;common.capabilities.CustomPropertyType&lt;/CustomProperty&gt;
 *     &lt;Request&gt;common.capabilities.RequestCapabilities&lt;/Request&gt;
 *     &lt;Restriction&gt;common.capabilities.Restriction&lt;/Restriction&gt;
 *     &lt;Diagnostics&gt;common.capabilities.DiagnosticsServiceCapabilities&lt;/Diagnostics&gt;
 * &lt;/AbstractDomainCapabilityType&gt;
 * </pre>
 */
@MappedNamespace(name = "common.capabilities")
public abstract class AbstractDomainCapability extends ODataType {
    private static final long serialVersionUID = 54L;
    public static final String CustomProperty = "CustomProperty";
    public static final String Request = "Request";
    /**
     * In expression position, Restriction is this String key. In List<Restriction> below it still
     * names the Restriction type; Java tells them apart by context.
     */
    public static final String Restriction = "Restriction";
    public static final String Diagnostics = "Diagnostics";
    
    @Valid
    private CustomPropertyType customProperty;
    @Valid
    private RequestCapabilities request;
    @Valid
    private List<Restriction> restriction;
    @Valid
    @NotNull
    private DiagnosticsServiceCapabilities diagnostics;
      
    
    public void setCustomProperty(CustomPropertyType CustomProperty) {
        this.customProperty  = CustomProperty;
        		        	
    }
    
    public CustomPropertyType getCustomProperty() {   	
    	
        return this.customProperty;
        		
    }
    
    public void setRequest(RequestCapabilities Request) {
        this.request  = Request;
        		        	
    }
    
    public RequestCapabilities getRequest() {   	
    	
        return this.request;
        		
    }
    
    public void setRestriction(List<Restriction> Restriction) {
        this.restriction  = Restriction;
        		        	
    }
    
    public List<Restriction> getRestriction() {   	
    	
        return this.restriction;
        		
    }
    
    public void setDiagnostics(DiagnosticsServiceCapabilities Diagnostics) {
        this.diagnostics  = Diagnostics;
        		        	
    }
    
    public DiagnosticsServiceCapabilities getDiagnostics() {   	
    	
        return this.diagnostics;
        		
    }
    
    @Override
    public AbstractDomainCapability clone() throws CloneNotSupportedException {
        return (AbstractDomainCapability) super.clone();
    }
    
    /**
     * Unset properties are still put as null, so all four keys always appear, in declaration order
     * because of the LinkedHashMap.
     */
    protected Map<String, Object> getODataTypeAttributes() {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(CustomProperty, this.customProperty);
        attributes.put(Request, this.request);
        attributes.put(Restriction, this.restriction);
        attributes.put(Diagnostics, this.diagnostics);
        
        return attributes;
    }

    public static class AbstractDomainCapabilityBuilder<T extends AbstractDomainCapabilityBuilder<T>>  {
        private AbstractDomainCapability instance;

        protected AbstractDomainCapabilityBuilder(AbstractDomainCapability instance) {
            this.instance = instance;
        }

        /**
         * Returns the wrapped instance typed as the abstract base. It is the same object given to
         * the constructor, not a copy.
         */
        public AbstractDomainCapability build() {
            return this.instance;
        }
        
        public T setCustomProperty(CustomPropertyType CustomProperty) {
            this.instance.setCustomProperty(CustomProperty);
            // The unchecked cast hands back the builder as its self type T. This way a subclass
            // builder chained through these setters keeps access to its own setters.
            return (T) this;
        }
        
        public T setRequest(RequestCapabilities Request) {
            this.instance.setRequest(Request);
            return (T) this;
        }
        
        public T setRestriction(List<Restriction> Restriction) {
            this.instance.setRestriction(Restriction);
            return (T) this;
        }
        
        public T setDiagnostics(DiagnosticsServiceCapabilities Diagnostics) {
            this.instance.setDiagnostics(Diagnostics);
            return (T) this;
        }

    }
}
